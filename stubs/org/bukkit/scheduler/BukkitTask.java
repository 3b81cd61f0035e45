// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.scheduler;

public class BukkitTask {
    private final int taskId;
    final Runnable runnable;
    final long period;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(int taskId, Runnable runnable, long nextTick, long period) {
        this.taskId = taskId;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public void cancel() {
        cancelled = true;
    }
}
