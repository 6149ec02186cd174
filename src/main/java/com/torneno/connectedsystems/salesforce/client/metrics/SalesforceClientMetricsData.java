/*
 * Holds one HTTP call's metrics as an immutable value: correlation ID, endpoint, duration in
 * seconds and response content length. Instances come only from Builder.build, which copies the
 * builder's fields, and toBuilder seeds a new builder with an instance's values so a changed copy
 * can be made. The nested MetricMetadata enum supplies the metric names and readable descriptions
 * that the sinks use as Prometheus metric names, help text and CSV column headers.
 */
package com.torneno.connectedsystems.salesforce.client.metrics;

public final class SalesforceClientMetricsData {

    /**
     * Each constant pairs a metric name, which the Prometheus sink prefixes with its namespace and
     * subsystem, with a description used as help text or a column header; changing a name changes
     * the exported metric.
     */
    public enum MetricMetadata {
        CORRELATION_ID("correlation_id", "Correlation ID"),
        API_CALL_ENDPOINT("api_call_endpoint", "API Call Endpoint"),
        API_CALL_TOTAL("api_call_total_count", "API Call Total"),
        API_CALL_DURATION("api_call_duration_experimental", "API Call Duration (s)"),
        API_CALL_CONTENT_LENGTH("api_call_content_length_experimental", "API Call Content Length");

        private final String name;
        private final String description;

        MetricMetadata(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public double getApiCallDurationS() {
        return apiCallDurationS;
    }

    public long getApiCallResponseContentLength() {
        return apiCallResponseContentLength;
    }

    private final String correlationId;
    private final String apiEndpoint;
    private final double apiCallDurationS;
    private final long apiCallResponseContentLength;

    /**
     * Fields are copied out of the builder, so setting builder values after build does not change
     * an instance already built.
     */
    private SalesforceClientMetricsData(Builder builder) {
        this.correlationId = builder.correlationId;
        this.apiEndpoint = builder.apiEndpoint;
        this.apiCallDurationS = builder.apiCallDurationS;
        this.apiCallResponseContentLength = builder.apiCallResponseContentLength;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder()
            .setCorrelationId(this.correlationId)
            .setApiEndpoint(this.apiEndpoint)
            .setApiCallDurationS(this.apiCallDurationS)
            .setApiCallResponseContentLength(this.apiCallResponseContentLength);
    }

    /**
     * Unset fields keep Java defaults: null strings, 0.0 seconds and length 0; build performs no
     * validation.
     */
    public static final class Builder {
        private String correlationId;
        private String apiEndpoint;
        private double apiCallDurationS;
        private long apiCallResponseContentLength;

        private Builder() {
        }

        public Builder setCorrelationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public Builder setApiEndpoint(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
            return this;
        }

        public Builder setApiCallDurationS(double apiCallDurationS) {
            this.apiCallDurationS = apiCallDurationS;
            return this;
        }

        public Builder setApiCallResponseContentLength(long apiCallResponseContentLength) {
            this.apiCallResponseContentLength = apiCallResponseContentLength;
            return this;
        }

        public SalesforceClientMetricsData build() {
            return new SalesforceClientMetricsData(this);
        }
    }
}
