/*
 * Value object for one reader call's measurements, built through Builder and never changed
 * afterwards. toBuilder copies all six fields into a fresh builder, so a variant such as the same
 * call with a different outcome can be made without touching the original. No field is checked, so
 * any field left unset is null, false or 0.0.
 */
package com.torneno.connectedsystems.salesforce.query.metrics;

/**
 * Immutable record of one reader call: which record type, connected system and sync (correlation
 * id), which reader method, whether it succeeded and how long it took.
 */
public final class ConnectedSystemReaderMetricsData {
    private final String recordTypeUuid;
    private final String connectedSystemUuid;
    private final String correlationId;
    private final String readerMethodName;
    private final boolean success;
    /**
     * Seconds as a fraction, for example 1.25 for a call of 1250 milliseconds; the code does not
     * enforce the unit.
     */
    private final double overallTimeS;

    /**
     * Copies the builder's current values, so reusing a builder after build does not change
     * earlier instances.
     */
    private ConnectedSystemReaderMetricsData(Builder builder) {
        this.recordTypeUuid = builder.recordTypeUuid;
        this.connectedSystemUuid = builder.connectedSystemUuid;
        this.correlationId = builder.correlationId;
        this.readerMethodName = builder.readerMethodName;
        this.success = builder.success;
        this.overallTimeS = builder.overallTimeS;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Example: data.toBuilder().setSuccess(false).build() yields a copy that differs only in
     * success, and data itself is unchanged.
     */
    public Builder toBuilder() {
        return new Builder()
            .setRecordTypeUuid(recordTypeUuid)
            .setConnectedSystemUuid(connectedSystemUuid)
            .setCorrelationId(correlationId)
            .setReaderMethodName(readerMethodName)
            .setSuccess(success)
            .setOverallTimeS(overallTimeS);
    }

    public String getRecordTypeUuid() {
        return recordTypeUuid;
    }

    public String getConnectedSystemUuid() {
        return connectedSystemUuid;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getReaderMethodName() {
        return readerMethodName;
    }

    public boolean isSuccess() {
        return success;
    }

    public double getOverallTimeS() {
        return overallTimeS;
    }

    public static final class Builder {
        private String recordTypeUuid;
        private String connectedSystemUuid;
        private String correlationId;
        private String readerMethodName;
        private boolean success;
        private double overallTimeS;

        /**
         * Builders come only from builder() or toBuilder().
         */
        private Builder() {
        }

        public Builder setRecordTypeUuid(String recordTypeUuid) {
            this.recordTypeUuid = recordTypeUuid;
            return this;
        }

        public Builder setConnectedSystemUuid(String connectedSystemUuid) {
            this.connectedSystemUuid = connectedSystemUuid;
            return this;
        }

        public Builder setCorrelationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public Builder setReaderMethodName(String readerMethodName) {
            this.readerMethodName = readerMethodName;
            return this;
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public Builder setOverallTimeS(double overallTimeS) {
            this.overallTimeS = overallTimeS;
            return this;
        }

        /**
         * No field is required, so build always succeeds, even on an empty builder.
         */
        public ConnectedSystemReaderMetricsData build() {
            return new ConnectedSystemReaderMetricsData(this);
        }
    }
}
