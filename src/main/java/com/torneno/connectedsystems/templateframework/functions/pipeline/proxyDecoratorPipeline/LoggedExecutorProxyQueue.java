package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queue which internally tracks queue times and queue sizes to log to our metrics loggers
 */
public class LoggedExecutorProxyQueue extends LinkedBlockingQueue<Runnable> {

    private static final long serialVersionUID = 1L;
    private final transient CstfProductMetricsLogger cstfProductMetricsLogger;
    // ConcurrentHashMap because queue tasks can be added in one thread and removed in another
    private final transient Map<Runnable, Long> taskToQueueTime = new ConcurrentHashMap<>();

    public LoggedExecutorProxyQueue(CstfProductMetricsLogger cstfProductMetricsLogger) {
        this.cstfProductMetricsLogger = cstfProductMetricsLogger;
    }

    @Override
    public boolean offer(Runnable task) {
        // The size is logged before this task is added, so it does not count the task being
        // offered.
        cstfProductMetricsLogger.logQueueSize((long) size());

        // The time is recorded before enqueueing so a consumer taking the task at once still finds
        // its entry.
        taskToQueueTime.put(task, System.nanoTime());
        boolean success = super.offer(task);

        // A rejected offer leaves no entry behind, which keeps the map from growing with tasks
        // that were never queued.
        if (!success) {
            // the task was not queued, so remove the recorded queue time
            taskToQueueTime.remove(task);
        }
        return success;
    }

    @Override
    public Runnable take() throws InterruptedException {
        Runnable task = super.take();
        Long queueTime = taskToQueueTime.get(task);

        // A task that did not enter through offer has no recorded time and is counted as a
        // tracking miss.
        if (queueTime == null) {
            // Record a miss in queue time tracking
            cstfProductMetricsLogger.logQueueTrackingMiss();
        } else {
            // The time in queue is in nanoseconds, taken from the same System.nanoTime clock as
            // the recorded value.
            Long timeInQueue = System.nanoTime() - queueTime;
            cstfProductMetricsLogger.logQueueTime(timeInQueue);
        }

        // remove to prevent unnecessary memory usage
        taskToQueueTime.remove(task);
        return task;
    }
}
