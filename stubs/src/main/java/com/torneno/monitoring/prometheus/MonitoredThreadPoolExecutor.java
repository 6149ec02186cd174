// Stand-in for the platform: the host's monitored thread pools.
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Gauge;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool whose active threads and queue length are exported to Prometheus, labelled with
 * the pool's name.
 */
public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Gauge ACTIVE_THREADS = Gauge.build()
        .name("thread_pool_active_threads").help("Threads running a task.").labelNames("pool").register();
    private static final Gauge QUEUED_TASKS = Gauge.build()
        .name("thread_pool_queued_tasks").help("Tasks waiting for a thread.").labelNames("pool").register();

    private final String poolName;

    public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                       BlockingQueue<Runnable> workQueue, String poolName) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.poolName = poolName;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        record();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        record();
    }

    private void record() {
        ACTIVE_THREADS.labels(poolName).set(getActiveCount());
        QUEUED_TASKS.labels(poolName).set(getQueue().size());
    }
}
