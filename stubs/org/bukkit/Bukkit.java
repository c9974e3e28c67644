// Stand-in for the server API: static access to the running server.
package org.bukkit;

import org.bukkit.scheduler.Scheduler;

public class Bukkit {
    static Server server;

    public static Scheduler getScheduler(){
        return server.getScheduler();
    }
}
