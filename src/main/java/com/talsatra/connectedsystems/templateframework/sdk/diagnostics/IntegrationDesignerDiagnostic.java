package com.talsatra.connectedsystems.templateframework.sdk.diagnostics;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A value object which allows for storing a wide variety of objects to be used for assisting the user when using
 * Integration Designer in debugging issues with their configured Connected System and Integrations.
 */
public final class IntegrationDesignerDiagnostic {

    public static final String ERROR_KEY = "error";
    public static final String REQUEST_KEY = "request";
    public static final String RESPONSE_KEY = "response";
    public static final String TIMINGS_KEY = "timings";
    public static final String ERROR_TITLE = "errorTitle";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ERROR_GUIDANCE = "errorGuidance";
    public static final String ERROR_DETAIL = "errorDetail";
    public static final String SEND_WAIT_RECEIVE = "sendWaitReceive";

    private final Map<String, Object> data;

    private IntegrationDesignerDiagnostic(IntegrationDesignerDiagnosticBuilder builder) {
        // The builder's map is handed over, not copied, so calls made on the same builder after
        // build() still change this diagnostic's data.
        this.data = builder.data;
    }

    /**
     * Returns a Map containing the data key is a String representation of the data type and the value is the data object.
     * Current supported data types include {@code error}, {@code timings}, {@code request}, {@code response}
     *
     * @return a map of any IntegrationDesignerDiagnostics
     */
    public Map<String, Object> getData() {
        // This is the live map shared with the builder; changes made through it show up in this
        // diagnostic.
        return data;
    }

    /**
     * @return an {@code IntegrationDesignerDiagnosticBuilder} which allows for an {@code IntegrationDesignerDiagnostic} to be built.
     */
    public static IntegrationDesignerDiagnosticBuilder builder() {
        return new IntegrationDesignerDiagnosticBuilder();
    }

    public static final class IntegrationDesignerDiagnosticBuilder {
        /**
         * Holds at most one entry per key; each add method replaces any earlier value under its
         * key.
         */
        private Map<String, Object> data = new HashMap<>();

        private IntegrationDesignerDiagnosticBuilder() {

        }


        public IntegrationDesignerDiagnostic build() {
            return new IntegrationDesignerDiagnostic(this);
        }

        /**
         * Accepts an {@code IntegrationError} which contains 4 fields and amalgamates them into a map in the diagnostic object
         * having 4 fields:
         * <p>{@code errorTitle} - user friendly error title</p>
         * <p>{@code errorMessage} - human readable error message to add context to the error</p>
         * <p>{@code errorDetail} - more detailed information meant to supplement the errorMessage</p>
         * <p>{@code errorGuidance} - guidance as to how the user can resolve the error, entries separated by {@code #NEW_LINE#}</p>
         * <p>The resulting map returned from getData is stored in the map with key {@value ERROR_KEY}</p>
         * @param integrationError an {@code IntegrationError} containing information about an error which
         *                         occurred during the execution of {@code execute} of {@code LegacyConnectedSystemTemplate}
         * @return this
         */
        public IntegrationDesignerDiagnosticBuilder addErrorDiagnostic(IntegrationError integrationError) {
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put(ERROR_TITLE, integrationError.getTitle());
            errorMap.put(ERROR_MESSAGE, integrationError.getMessage());
            errorMap.put(ERROR_DETAIL, integrationError.getDetail());
            errorMap.put(ERROR_GUIDANCE, integrationError.getGuidance());
            // Replaces any earlier error entry. Unset IntegrationError fields are stored as null
            // values, which HashMap accepts. A null integrationError throws NullPointerException.
            this.data.put(IntegrationDesignerDiagnostic.ERROR_KEY, errorMap);
            return this;
        }

        /**
         * Accepts a map representing the raw request sent (or attempted to be sent) as this diagnostic does not
         * check whether the {@code request} was actually sent correctly or not. Stores the rawRequestMap in the data map
         * with key {@code request}
         * @param rawRequestMap any object which has fields representing a Map with a String key and value being an Object Type.
         *                      These objects are highly recommended to have an {@link Object#toString()} which gives high visibility to the
         *                      content of the object
         * @return this
         */
        public IntegrationDesignerDiagnosticBuilder addRequestDiagnostic(Map<String, Object> rawRequestMap) {
            // A null map becomes an empty map, so the request key always maps to a map. A non-null
            // map is stored as given, so later changes to it show up here.
            this.data.put(REQUEST_KEY, rawRequestMap == null ? Collections.emptyMap() : rawRequestMap);
            return this;
        }

        /**
         * Accepts a map representing the raw response that was received as response of calling the endpoint. Stores the rawResponseMap
         * in the data map with key {@code response}
         * @param rawResponseMap any object which has fields representing a Map with a String key and value being an Object Type.
         *                       These objects are highly recommended to have an {@link Object#toString()} which gives high visibility to the
         *                       content of the object
         * @return this
         */
        public IntegrationDesignerDiagnosticBuilder addResponseDiagnostic(Map<String, Object> rawResponseMap) {
            // Same null handling as the request: null becomes an empty map and a non-null map is
            // stored as given.
            this.data.put(RESPONSE_KEY, rawResponseMap == null ? Collections.emptyMap() : rawResponseMap);
            return this;
        }

        /**
         * Stores the execution time of send_wait_receive lifecycle to the timings map declared within the {@code IntegrationDesignerDiagnostic}.
         *
         * @param ms amount of time spent in send_wait_receive of the Integration lifecycle
         * @return this
         */
        public IntegrationDesignerDiagnosticBuilder addExecutionTimeDiagnostic(long ms) {
            // Calling this again replaces the whole timings map rather than adding to it. For
            // example, 250 gives {"sendWaitReceive": 250L}.
            Timing executionTiming = new Timing(SEND_WAIT_RECEIVE, ms);
            return this.addTimingsDiagnostic(executionTiming);
        }

        private IntegrationDesignerDiagnosticBuilder addTimingsDiagnostic(Timing... timings) {
            Map<String, Object> timingData = new HashMap<>();
            if (timings != null) {
                // Collectors.toMap throws IllegalStateException if two timings share a name.
                timingData = Arrays.stream(timings).collect(Collectors.toMap(Timing::getName, Timing::getTimeInMs));
            }
            // Overwrites any timings map stored earlier, even when no timings are given.
            this.data.put(IntegrationDesignerDiagnostic.TIMINGS_KEY, timingData);
            return this;
        }
    }
}
