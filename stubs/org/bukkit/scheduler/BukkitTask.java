// Stand-in for the server API: a task in the scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int id;
    final Plugin plugin;
    final Runnable task;
    final long period;
    long next;

    BukkitTask(int id, Plugin plugin, Runnable task, long next, long period){
        this.id = id;
        this.plugin = plugin;
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public int getTaskId(){
        return id;
    }
}
