// Stand-in for the server's scheduler: runs repeating tasks by tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class Scheduler {
    private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
    private int lastId;
    private long tick;

    // An asynchronous timer runs on the one tick thread too.
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period){
        BukkitTask added = new BukkitTask(++lastId, plugin, task, tick + delay, period);
        tasks.add(added);
        return added;
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period){
        return runTaskTimerAsynchronously(plugin, task, delay, period).getTaskId();
    }

    public void cancelTask(int id){
        tasks.removeIf(task -> task.getTaskId() == id);
    }

    public void cancelTasks(Plugin plugin){
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /**
     * Unlike a real server, which advances its scheduler every game tick by itself, this stub runs
     * tasks only when tick() is called.
     */
    public void tick(){
        for(BukkitTask task : new ArrayList<BukkitTask>(tasks)){
            if(task.next <= tick && tasks.contains(task)){
                task.next += task.period;
                task.task.run();
            }
        }
        tick++;
    }
}
