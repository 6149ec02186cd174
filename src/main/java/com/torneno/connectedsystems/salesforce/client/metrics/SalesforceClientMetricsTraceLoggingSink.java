/*
 * Writes each call's metrics as one INFO line of comma-joined values through log4j. TraceLayout
 * gives the appender a CSV header whose columns are Timestamp followed by the descriptions of
 * correlation ID, endpoint, duration and content length, matching the order in which log appends
 * the values.
 */
package com.torneno.connectedsystems.salesforce.client.metrics;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.connectedsystems.metrics.LoggingSink;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes Salesforce client call metrics as CSV trace lines.
 */
public class SalesforceClientMetricsTraceLoggingSink implements LoggingSink<SalesforceClientMetricsData> {

    private static Logger LOGGER = Logger.getLogger(SalesforceClientMetricsTraceLoggingSink.class);

    private static final List<String> COLUMN_NAMES;

    static {
        COLUMN_NAMES = Arrays.asList("Timestamp",
            SalesforceClientMetricsData.MetricMetadata.CORRELATION_ID.getDescription(),
            SalesforceClientMetricsData.MetricMetadata.API_CALL_ENDPOINT.getDescription(),
            SalesforceClientMetricsData.MetricMetadata.API_CALL_DURATION.getDescription(),
            SalesforceClientMetricsData.MetricMetadata.API_CALL_CONTENT_LENGTH.getDescription()
        );
    }

    @Override
    public void log(SalesforceClientMetricsData sfMetricsData) {
        // The check skips building the line when INFO is disabled for this logger.
        if (LOGGER.isInfoEnabled()) {
            StringBuilder traceBuilder = new StringBuilder(sfMetricsData.getCorrelationId())
                .append("," + sfMetricsData.getApiEndpoint())
                .append("," + sfMetricsData.getApiCallDurationS())
                .append("," + sfMetricsData.getApiCallResponseContentLength());
            LOGGER.info(traceBuilder.toString());
        }
    }

    /**
     * The public no-argument constructor lets log4j create the layout from a class name in its
     * configuration.
     */
    public static class TraceLayout extends CsvHeaderLayout {
        public TraceLayout() {
            super(COLUMN_NAMES, TimestampFormat.NUMERIC_TIMESTAMP);
        }
    }
}
