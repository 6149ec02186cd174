/*
 * Records Prometheus metrics for OAuth SAML token retrieval during login. It keeps two latency
 * histograms labelled by a status of "ok" or "error", a timeout counter, and a gauge of sessions
 * still waiting. All four are built and registered once, when the class is initialised. Callers
 * pass durations in milliseconds. Each start call must be matched by an end call, or the gauge
 * drifts away from the real count.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

public final class OAuthSamlAuthGrantPrometheusMetrics {
    /**
     * Upper bounds in milliseconds, shared by both histograms so their buckets line up. Buckets
     * are cumulative: a 750 ms observation is counted under le=1000, 2000 and 10000. A 15000 ms
     * observation lands only in the implicit +Inf bucket.
     */
    private static final double[] OAUTH_SAML_AUTH_GRANT_METRICS_TIME_BUCKETS_MS = new double[] {
            100.0, 200.0, 500.0, 1_000.0, 2_000.0, 10_000.0
    };

    private static final String TALSATRA_NAMESPACE = "talsatra";
    private static final String HTTP_CS_SUBSYSTEM = "http_cs";
    private static final String METRIC_NAME_END_TO_END = "oauth_saml_token_req_and_proc_time_millis";
    private static final String HELP_TIP_END_TO_END = "Time taken to request and persist OAuth SAML access/ refresh tokens " +
            "(End-to-End).";
    private static final String METRIC_NAME_HTTP_CALL = "oauth_saml_token_http_req_time_millis";
    private static final String HELP_TIP_HTTP_CALL = "Time taken for http request of OAuth SAML access/ refresh tokens.";
    private static final String REQUEST_TIMEOUT_COUNT_METRIC_NAME = "oauth_saml_token_req_timeout_count";
    private static final String REQUEST_TIMEOUT_COUNT_HELP_TIP = "Count of timeout attempting to request OAuth SAML " +
            "access/ refresh tokens.";
    private static final String METRIC_NAME_ACTIVE_TOKEN_RETRIEVE_PROCESS_COUNT =
            "oauth_saml_token_active_req_and_proc_count";
    private static final String HELP_TIP_ACTIVE_TOKEN_RETRIEVE_PROCESS_COUNT =
            "Number of sessions waiting on SAML OAuth cs token(s) retrieval during login.";

    /**
     * The exported name joins namespace, subsystem and name with underscores, giving
     * talsatra_http_cs_oauth_saml_token_req_and_proc_time_millis. register() adds the histogram to
     * the client's default registry. Registering the same name there a second time throws, which
     * is why these collectors are static and built once.
     */
    private static final Histogram END_TO_END_TOKEN_REQUEST_AND_PROCESS_TIME = Histogram.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(HTTP_CS_SUBSYSTEM)
            .name(METRIC_NAME_END_TO_END)
            .labelNames("status")
            .buckets(OAUTH_SAML_AUTH_GRANT_METRICS_TIME_BUCKETS_MS)
            .help(HELP_TIP_END_TO_END)
            .register();

    /**
     * Times only the HTTP call itself, while the histogram above covers the whole
     * request-and-persist path. Compare the two to see how much of the login delay is the remote
     * endpoint.
     */
    private static final Histogram TOKEN_REQUEST_HTTP_RESPONSE_TIME = Histogram.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(HTTP_CS_SUBSYSTEM)
            .name(METRIC_NAME_HTTP_CALL)
            .labelNames("status")
            .buckets(OAUTH_SAML_AUTH_GRANT_METRICS_TIME_BUCKETS_MS)
            .help(HELP_TIP_HTTP_CALL)
            .register();

    /**
     * Has no labels, so each timeout increments one series. Its help text is the base sentence
     * with a suffix that OldMetricsHandlerUtil computes from the same namespace, subsystem and
     * name.
     */
    private static final Counter TOKEN_REQUEST_TIMEOUT_COUNT = Counter.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(HTTP_CS_SUBSYSTEM)
            .name(REQUEST_TIMEOUT_COUNT_METRIC_NAME)
            .help(REQUEST_TIMEOUT_COUNT_HELP_TIP + OldMetricsHandlerUtil.provideRenameSuffix(TALSATRA_NAMESPACE,
                    HTTP_CS_SUBSYSTEM, REQUEST_TIMEOUT_COUNT_METRIC_NAME))
            .register();

    /**
     * Counts retrievals currently in progress. It rises on the start call and falls on the end
     * call, so it is a live count rather than a running total.
     */
    private static final Gauge END_TO_END_TOKEN_REQUEST_AND_PROCESS_ACTIVE_COUNT = Gauge.build()
            .namespace(TALSATRA_NAMESPACE)
            .subsystem(HTTP_CS_SUBSYSTEM)
            .name(METRIC_NAME_ACTIVE_TOKEN_RETRIEVE_PROCESS_COUNT)
            .help(HELP_TIP_ACTIVE_TOKEN_RETRIEVE_PROCESS_COUNT)
            .register();

    private OAuthSamlAuthGrantPrometheusMetrics() {}

    /**
     * The long is observed as a double with no unit conversion. Passing seconds or nanoseconds
     * would put values in the wrong buckets.
     */
    public static void logSuccessTimeToReqAndProcTokensForMultipleCsAtLogin(final long responseTimeInMillis) {
        END_TO_END_TOKEN_REQUEST_AND_PROCESS_TIME.labels("ok").observe(responseTimeInMillis);
    }

    public static void logFailureTimeToReqAndProcTokensForMultipleCsAtLogin(final long responseTimeInMillis) {
        END_TO_END_TOKEN_REQUEST_AND_PROCESS_TIME.labels("error").observe(responseTimeInMillis);
    }

    public static void logSuccessfulTokenReqHttpRespTime(final long responseTimeInMillis) {
        TOKEN_REQUEST_HTTP_RESPONSE_TIME.labels("ok").observe(responseTimeInMillis);
    }

    public static void logFailedTokenReqHttpRespTime(final long responseTimeInMillis) {
        TOKEN_REQUEST_HTTP_RESPONSE_TIME.labels("error").observe(responseTimeInMillis);
    }

    /**
     * Records the timeout event only. Any latency for the timed-out request must be logged
     * separately through the failure methods.
     */
    public static void incTokenReqTimeoutCount() {
        TOKEN_REQUEST_TIMEOUT_COUNT.inc();
    }

    /**
     * Pair this with logEndOfTokenReqAndProcForMultipleCsAtLogin, ideally in a finally block. An
     * exception between the two calls would otherwise leave the gauge one too high for good.
     */
    public static void logStartOfTokenReqAndProcForMultipleCsAtLogin() {
        END_TO_END_TOKEN_REQUEST_AND_PROCESS_ACTIVE_COUNT.inc();
    }

    public static void logEndOfTokenReqAndProcForMultipleCsAtLogin() {
        END_TO_END_TOKEN_REQUEST_AND_PROCESS_ACTIVE_COUNT.dec();
    }
}
