/*
 * Fans each metrics record out to every sink in list order; an exception from one sink stops the
 * rest and propagates to the caller.
 */
package com.torneno.connectedsystems.salesforce.client.metrics;

import com.torneno.connectedsystems.metrics.LoggingSink;

import java.util.List;

public class SalesforceClientMetricsLogger {
    private final List<LoggingSink<SalesforceClientMetricsData>> loggers;

    public SalesforceClientMetricsLogger(List<LoggingSink<SalesforceClientMetricsData>> loggers) {
        this.loggers = loggers;
    }

    public void log(SalesforceClientMetricsData sfMetricsData) {
        loggers.forEach(l -> l.log(sfMetricsData));
    }
}
