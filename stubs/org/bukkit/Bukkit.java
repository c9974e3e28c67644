// Stand-in for the server API, which no reachable registry serves: static access to the running server.
package org.bukkit;

import org.bukkit.scheduler.Scheduler;

public class Bukkit {
    static Server server;

    public static Scheduler getScheduler(){
        return server.getScheduler();
    }
}
