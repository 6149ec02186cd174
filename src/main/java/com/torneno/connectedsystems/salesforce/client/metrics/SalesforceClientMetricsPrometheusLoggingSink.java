/*
 * Exports each call's metrics to Prometheus through three collectors registered in the default
 * registry when the class loads: a call counter and histograms of duration and content length. log
 * ignores the correlation ID and endpoint, so the series carry no labels, and every instance of
 * the sink feeds the same static collectors. Exported names join namespace, subsystem and name, as
 * in talsatra_record_sf_api_call_duration_experimental.
 */
package com.torneno.connectedsystems.salesforce.client.metrics;

import com.torneno.connectedsystems.metrics.LoggingSink;
import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Records Salesforce client call metrics in Prometheus counters and histograms.
 */
public class SalesforceClientMetricsPrometheusLoggingSink implements LoggingSink<SalesforceClientMetricsData> {

    private static final String TALSATRA_NAMESPACE = "talsatra";
    private static final String RECORD_SF_SUBSYSTEM = "record_sf";

    /**
     * Registration runs once per class load; registering the same name again in the default
     * registry throws. Exported as talsatra_record_sf_api_call_total_count.
     */
    private static final Counter apiCallTotalCounter = createCounter(
        SalesforceClientMetricsData.MetricMetadata.API_CALL_TOTAL.getName(),
        SalesforceClientMetricsData.MetricMetadata.API_CALL_TOTAL.getDescription());

    /**
     * Upper bounds in seconds, which the Prometheus client requires in increasing order and
     * extends with +Inf; a 0.25 s call is counted in the le=1, le=10 and +Inf buckets, since
     * buckets are cumulative. Both arrays must stay above the histograms, because static fields
     * initialize in text order and a later array would still be null.
     */
    private static final double[] API_CALL_DURATION_TIME_BUCKETS = new double[]{
        .01,
        .1,
        1,
        10,
    };

    /**
     * Upper bounds in bytes; responses without a Content-Length header arrive as 0 and land in the
     * lowest, 100-byte bucket.
     */
    private static final double[] API_CALL_RESPONSE_CONTENT_LENGTH_BUCKETS = new double[]{
        100,
        1000,
        10000,
        100000,
        1000000,
    };

    private static final Histogram apiCallDurations = createHistogram(
        SalesforceClientMetricsData.MetricMetadata.API_CALL_DURATION.getName(), API_CALL_DURATION_TIME_BUCKETS,
        SalesforceClientMetricsData.MetricMetadata.API_CALL_DURATION.getDescription());

    private static final Histogram apiCallContentLengths = createHistogram(
        SalesforceClientMetricsData.MetricMetadata.API_CALL_CONTENT_LENGTH.getName(),
        API_CALL_RESPONSE_CONTENT_LENGTH_BUCKETS,
        SalesforceClientMetricsData.MetricMetadata.API_CALL_CONTENT_LENGTH.getDescription());

    @Override
    public void log(SalesforceClientMetricsData sfMetricsData) {
        incrementApiCallTotalCount();
        logApiCallDurations(sfMetricsData.getApiCallDurationS());
        logApiCallContentLength(sfMetricsData.getApiCallResponseContentLength());
    }

    private void incrementApiCallTotalCount() {
        apiCallTotalCounter.inc();
    }

    private void logApiCallDurations(double duration) {
        apiCallDurations.observe(duration);
    }

    private void logApiCallContentLength(long contentLength) {
        apiCallContentLengths.observe(contentLength);
    }

    /**
     * The counter's help text gets a suffix from OldMetricsHandlerUtil built from the same
     * namespace, subsystem and name; histogram help texts get none.
     */
    private static Counter createCounter(String name, String help) {
        return Counter.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(RECORD_SF_SUBSYSTEM)
            .name(name)
            .help(help + OldMetricsHandlerUtil.provideRenameSuffix(TALSATRA_NAMESPACE, RECORD_SF_SUBSYSTEM, name))
            .register();
    }

    private static Histogram createHistogram(String name, double[] buckets, String help) {
        return Histogram.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(RECORD_SF_SUBSYSTEM)
            .name(name)
            .buckets(buckets)
            .help(help)
            .register();
    }
}
