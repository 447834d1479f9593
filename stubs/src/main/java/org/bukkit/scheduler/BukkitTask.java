// Stand-in for org.bukkit.scheduler.BukkitTask (Spigot 1.20.4 API): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * There is no isSync here, unlike Bukkit's BukkitTask.
 */
public class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    final Runnable task;
    long nextRun;
    final long period;
    private boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable task, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
