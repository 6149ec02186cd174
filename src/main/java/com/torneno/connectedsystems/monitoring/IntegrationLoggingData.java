/*
 * Carries the measurements of one integration call, the input consumed by
 * IntegrationAggregatedData and its collector. It can be built empty, with only an integration
 * UUID, or by copying a CstIntegrationData. Every field has a plain getter and setter, so callers
 * such as the Diagnostic path can fill in timings after construction. Times are held as long
 * milliseconds, and statusCode is a nullable Integer.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.monitoring.LoggingData;
import com.torneno.connectedsystems.metrics.CstIntegrationData;

public class IntegrationLoggingData extends LoggingData {
    private String integrationUuid;
    private boolean success;
    private boolean timedOut;
    private String username;
    private String method;
    /**
     * Phase times default to 0 until set, and the aggregate passes them to its Metric as given, so
     * an unset phase is recorded as 0.
     */
    private long totalTimeMs;
    private long prepareTimeMs;
    private long executeTimeMs;
    private long transformTimeMs;
    private String connectedSystemUuid;
    private String connectedSystemTypeName;
    private String processId;
    /**
     * Boxed so that a missing code can be null; the trace row then holds null in the Status Code
     * position.
     */
    private Integer statusCode;

    /**
     * Leaves the strings and statusCode null, the booleans false and the times 0. Because success
     * starts false, the aggregate and the Prometheus counters treat the call as a failure unless
     * setSuccess(true) is called.
     */
    public IntegrationLoggingData() {
    }

    public IntegrationLoggingData(String integrationUuid) {
        this.integrationUuid = integrationUuid;
    }

    public IntegrationLoggingData(CstIntegrationData cstIntegrationData) {
        this.integrationUuid = cstIntegrationData.getIntegrationUuid();
        this.success = cstIntegrationData.isSuccess();
        this.timedOut = cstIntegrationData.isTimedOut();
        this.username = cstIntegrationData.getUsername();
        this.method = cstIntegrationData.getMethod();
        this.totalTimeMs = cstIntegrationData.getTotalTimeMs();
        this.prepareTimeMs = cstIntegrationData.getPrepareTimeMs();
        this.executeTimeMs = cstIntegrationData.getExecuteTimeMs();
        this.transformTimeMs = cstIntegrationData.getTransformTimeMs();
        this.connectedSystemUuid = cstIntegrationData.getConnectedSystemUuid();
        this.connectedSystemTypeName = cstIntegrationData.getConnectedSystemTypeName();
        this.processId = cstIntegrationData.getProcessId();
        // The status code is not taken from the source, so calls recorded through
        // logIntegrationExecutionData(CstIntegrationData) trace a null status code.
        this.statusCode = null;
    }

    public String getIntegrationUuid() {
        return integrationUuid;
    }

    public void setIntegrationUuid(String integrationUuid) {
        this.integrationUuid = integrationUuid;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public long getTotalTimeMs() {
        return totalTimeMs;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public long getPrepareTimeMs() {
        return prepareTimeMs;
    }

    public void setPrepareTimeMs(long prepareTimeMs) {
        this.prepareTimeMs = prepareTimeMs;
    }

    public long getExecuteTimeMs() {
        return executeTimeMs;
    }

    public void setExecuteTimeMs(long executeTimeMs) {
        this.executeTimeMs = executeTimeMs;
    }

    public long getTransformTimeMs() {
        return transformTimeMs;
    }

    public void setTransformTimeMs(long transformTimeMs) {
        this.transformTimeMs = transformTimeMs;
    }

    public String getConnectedSystemUuid() {
        return connectedSystemUuid;
    }

    public void setConnectedSystemUuid(String connectedSystemUuid) {
        this.connectedSystemUuid = connectedSystemUuid;
    }

    public String getConnectedSystemTypeName() {
        return connectedSystemTypeName;
    }

    public void setConnectedSystemTypeName(String connectedSystemTypeName) {
        this.connectedSystemTypeName = connectedSystemTypeName;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Only this setter supplies a status code, as neither populating constructor sets one.
     */
    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }
}
