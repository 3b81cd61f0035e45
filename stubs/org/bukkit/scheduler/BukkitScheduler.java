// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the thread that calls tick or advance, at their delay and period in ticks.
 * Tasks may be handed in from any thread. Asynchronous tasks run on that thread too.
 */
public class BukkitScheduler {
    private final Map<Integer, BukkitTask> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period);
    }

    public void cancelTask(int taskId) {
        BukkitTask task = tasks.remove(taskId);
        if (task != null) task.cancel();
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        // A task handed in now runs at the next tick at the earliest.
        BukkitTask task = new BukkitTask(nextId.getAndIncrement(), runnable, currentTick + Math.max(1, delay), period);
        tasks.put(task.getTaskId(), task);
        return task;
    }

    public void tick() {
        advance(1);
    }

    /**
     * Moves time on by the given ticks, running each task at every tick it is due, in order.
     * Ticks at which nothing is due are skipped over, so a day passes in moments.
     */
    public void advance(long ticks) {
        long target = currentTick + ticks;
        while (true) {
            long next = Long.MAX_VALUE;
            for (BukkitTask task : tasks.values()) next = Math.min(next, task.nextTick);
            if (next > target) break;
            currentTick = next;
            List<BukkitTask> due = new ArrayList<>();
            for (BukkitTask task : tasks.values()) if (task.nextTick == next) due.add(task);
            due.sort((a, b) -> Integer.compare(a.getTaskId(), b.getTaskId()));
            for (BukkitTask task : due) {
                if (task.cancelled) {
                    tasks.remove(task.getTaskId());
                    continue;
                }
                if (task.period > 0) task.nextTick = next + task.period;
                else tasks.remove(task.getTaskId());
                task.runnable.run();
            }
        }
        currentTick = target;
    }
}
