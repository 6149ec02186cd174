package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the result of executing an Integration.
 * <p>
 * The result is successful if the {@code success} property is true.
 * </p>
 */
public final class IntegrationResponse {

    private final boolean success;
    private final Map<String, Object> result;
    private final IntegrationError error;
    private final IntegrationDesignerDiagnostic integrationDesignerDiagnostic;
    private Map<String, Object> metadata;

    /**
     * Creates a response that is successful when no error is given.
     */
    public IntegrationResponse(Map<String, Object> result, IntegrationError error, IntegrationDesignerDiagnostic integrationDesignerDiagnostic) {
        // Success depends only on error being null, so an error with all fields null still marks
        // the response as failed.
        this(null == error, result, error, integrationDesignerDiagnostic);
    }

    /**
     * Nothing checks that success and error agree; a response can be successful and still carry an
     * error.
     */
    public IntegrationResponse(boolean success, Map<String, Object> result, IntegrationError error, IntegrationDesignerDiagnostic integrationDesignerDiagnostic) {
        this.success = success;
        this.result = result;
        this.error = error;
        this.integrationDesignerDiagnostic = integrationDesignerDiagnostic;
    }

    /**
     * The builder's default error is a non-null, empty IntegrationError, so successful responses
     * from the builder have getError() != null. Use isSuccess() to decide the outcome.
     */
    public static Builder forSuccess(Map<String, Object> result) {
        Builder builder = new Builder();
        builder.success = true;
        builder.result = result;
        return builder;
    }

    /**
     * The result defaults to an empty mutable map rather than null.
     */
    public static Builder forError(IntegrationError integrationError) {
        Builder builder = new Builder();
        builder.success = false;
        builder.error = integrationError;
        return builder;
    }

    private IntegrationResponse(Builder builder) {
        this(builder.success, builder.result, builder.error, builder.integrationDesignerDiagnostic);
        this.metadata = builder.metadata;
    }

    public IntegrationResponse.Builder toBuilder() {
        return new IntegrationResponse.Builder(this);
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public IntegrationError getError() {
        return error;
    }

    public IntegrationDesignerDiagnostic getIntegrationDesignerDiagnostic() {
        return integrationDesignerDiagnostic;
    }

    public static class Builder {
        protected boolean success;
        protected Map<String, Object> result;
        protected IntegrationError error;
        protected IntegrationDesignerDiagnostic integrationDesignerDiagnostic;
        protected Map<String, Object> metadata;

        private Builder() {
            // These defaults keep the getters non-null for builder-made responses unless they are
            // overwritten.
            this.result = new HashMap<>();
            this.error = IntegrationError.builder()
                    .build();
            this.integrationDesignerDiagnostic = IntegrationDesignerDiagnostic.builder()
                    .build();
        }

        public Builder(IntegrationResponse integrationResponse) {
            this.success = integrationResponse.success;
            // Responses rebuilt through toBuilder get a read-only view of the result, so writes
            // throw UnsupportedOperationException. The view still reflects the original map, and a
            // null result stays null.
            this.result = integrationResponse.result == null ? null : Collections.unmodifiableMap(integrationResponse.result);
            this.error = integrationResponse.error;
            this.integrationDesignerDiagnostic = integrationResponse.integrationDesignerDiagnostic;
            this.metadata = integrationResponse.metadata;
        }

        public boolean isSuccess() {
            return success;
        }

        public Map<String, Object> getResult() {
            return result;
        }

        /**
         * Replaces the result and marks the response as successful.
         */
        public Builder toSuccess(Map<String, Object> result) {
            this.success = true;
            this.result = result;
            return this;
        }

        /**
         * Metadata about the execution (for example the entity and row ids a write touched), read by
         * the framework and not shown as part of the result.
         */
        public Map<String, Object> getMetadata() {
            return metadata;
        }

        public Builder withMetadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Attach an instance of IntegrationDesignerDiagnostic to be sent as part of the response
         *
         * @param diagnostic the diagnostic data to attach to the response
         */
        public Builder withDiagnostic(IntegrationDesignerDiagnostic diagnostic) {
            this.integrationDesignerDiagnostic = diagnostic;
            return this;
        }

        public IntegrationResponse build() {
            return new IntegrationResponse(this);
        }
    }
}
