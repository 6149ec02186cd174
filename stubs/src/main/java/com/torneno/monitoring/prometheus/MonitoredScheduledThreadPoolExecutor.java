// Stand-in for the platform: a scheduled thread pool whose active threads are exported to Prometheus.
package com.torneno.monitoring.prometheus;

import io.prometheus.client.Gauge;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitoredScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
  private static final Gauge ACTIVE_THREADS = Gauge.build()
      .name("scheduled_thread_pool_active_threads").help("Scheduled pool threads running a task.")
      .labelNames("pool").register();

  private final String poolName;

  private MonitoredScheduledThreadPoolExecutor(int corePoolSize, String poolName) {
    super(corePoolSize, daemonThreads(poolName));
    this.poolName = poolName;
  }

  public static MonitoredScheduledThreadPoolExecutor newMonitoredScheduledThreadPool(int corePoolSize, String poolName) {
    return new MonitoredScheduledThreadPoolExecutor(corePoolSize, poolName);
  }

  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);
    ACTIVE_THREADS.labels(poolName).inc();
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    ACTIVE_THREADS.labels(poolName).dec();
    super.afterExecute(r, t);
  }

  private static ThreadFactory daemonThreads(String poolName) {
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, poolName + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }
}
