/*
 * Records OpenID Connect token timings for HTTP connected systems in two Prometheus histograms,
 * one for token retrieval and one for fetching a new access token from the token endpoint. Both
 * share the same millisecond buckets and are registered once, when the class loads.
 */
package com.torneno.connectedsystems.http.metrics;

import io.prometheus.client.Histogram;

/**
 * Prometheus timings of OpenID Connect token work for HTTP connected systems, in milliseconds.
 */
public final class OidcHttpConnectedSystemPerformanceLogger {
    /**
     * Upper bounds in milliseconds; e.g. an observation of 150 falls in the 200 bucket and every
     * higher one, and anything over 10 000 counts only in the implicit +Inf bucket.
     */
    private static final double[] TIME_BUCKETS_MS = new double[] {
            100.0, 200.0, 500.0, 1_000.0, 2_000.0, 10_000.0
    };

    private static final Histogram TOKEN_RETRIEVAL_TIME = Histogram.build()
            .namespace("talsatra")
            .subsystem("http_cs")
            .name("oidc_token_retrieval_time_millis")
            .buckets(TIME_BUCKETS_MS)
            .help("Time taken to retrieve an OIDC access token for an HTTP connected system.")
            .register();

    private static final Histogram FETCH_NEW_ACCESS_TOKEN_TIME = Histogram.build()
            .namespace("talsatra")
            .subsystem("http_cs")
            .name("oidc_fetch_new_access_token_time_millis")
            .buckets(TIME_BUCKETS_MS)
            .help("Time taken to fetch a new OIDC access token from the token endpoint.")
            .register();

    /**
     * Private so that the class, which has only static members, is never instantiated.
     */
    private OidcHttpConnectedSystemPerformanceLogger() {}

    public static void logTokenRetrievalTime(final long elapsedMillis) {
        // The long is widened to double; callers must pass milliseconds to match the buckets.
        TOKEN_RETRIEVAL_TIME.observe(elapsedMillis);
    }

    public static void logFetchNewAccessTokenTime(final long elapsedMillis) {
        FETCH_NEW_ACCESS_TOKEN_TIME.observe(elapsedMillis);
    }
}
