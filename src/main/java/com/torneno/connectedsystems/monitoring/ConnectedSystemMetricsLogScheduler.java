/*
 * Plugs connected system metrics into AbstractLogScheduler by supplying the task, the enable check
 * and the period. Each run asks ConnectedSystemMetricsLogger for a fresh snapshot. It writes the
 * snapshot's summary row to one logger and then each aggregated row, one per template, to a second
 * logger.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.monitoring.AbstractLogScheduler;
import com.torneno.common.monitoring.MonitoringConfiguration;

import org.apache.log4j.Logger;

/**
 * Class to schedule the periodic logging of Connected System stats
 *
 */
public class ConnectedSystemMetricsLogScheduler extends AbstractLogScheduler {

    public static final Logger CONNECTED_SYSTEM_METRICS_LOG = Logger.getLogger("com.talsatra.data-metrics.connectedsystems");
    public static final Logger CONNECTED_SYSTEM_AGGREGATED_METRICS_LOG = Logger.getLogger("com.talsatra.data-metrics-aggregated.connectedsystems");

    private MonitoringConfiguration config;
    private ConnectedSystemMetricsLogger connectedSystemMetricsLogger;

    public ConnectedSystemMetricsLogScheduler(MonitoringConfiguration config, ConnectedSystemMetricsLogger connectedSystemMetricsLogger) {
        this.config = config;
        this.connectedSystemMetricsLogger = connectedSystemMetricsLogger;
    }

    @Override
    protected Runnable getLoggingRunnable() {
        // The summary row and the aggregated rows come from the same snapshot, so both logs
        // describe one scan.
        return () -> {
            ConnectedSystemStats connectedSystemStats = connectedSystemMetricsLogger.getConnectedSystemStats();
            CONNECTED_SYSTEM_METRICS_LOG.info(ConnectedSystemMetrics.getStatsAsList(connectedSystemStats));
            ConnectedSystemAggregatedStats aggregatedMetrics = connectedSystemStats.getAggregatedStats();
            aggregatedMetrics.getRows().forEach(CONNECTED_SYSTEM_AGGREGATED_METRICS_LOG::info);
        };
    }

    @Override
    protected boolean isLoggingEnabled() {
        // Only the summary logger's level is checked here. Whenever this returns true, the
        // aggregated rows are also written, subject to that logger's own level.
        return CONNECTED_SYSTEM_METRICS_LOG.isInfoEnabled();
    }

    @Override
    protected long getLogPeriodMs() {
        return config.getConnectedSystemMetricsPeriodMs();
    }
}
