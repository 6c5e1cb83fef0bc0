// Stand-in for the Bukkit API: a task that the stand-in server (org.bukkit.Server) runs on its ticks.
package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public long nextTick;
    public long period;

    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.nextTick = Server.currentTick + delay;
        this.period = period;
        // A second call adds the task again; Bukkit throws IllegalStateException.
        Server.tasks.add(this);
    }

    public void cancel() {
        Server.tasks.remove(this);
    }
}
