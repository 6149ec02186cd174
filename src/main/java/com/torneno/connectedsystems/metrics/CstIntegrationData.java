/*
 * Records one integration execution as a mutable bean: the constructor sets only integrationUuid,
 * and the other fields are filled in through setters. Until a setter runs, the booleans read
 * false, the long timings read 0 and the strings read null. Nothing here computes, validates or
 * links the values to one another, so the object holds exactly what callers set.
 */
package com.torneno.connectedsystems.metrics;

public final class CstIntegrationData {
  private String integrationUuid;
  private boolean success;
  /**
   * Kept separately from success; nothing here stops both flags from being true or both false.
   */
  private boolean timedOut;
  private String username;
  private String method;
  /**
   * Milliseconds; nothing here derives totalTimeMs from the three phase times below or checks it
   * against them, so any relation between them depends on whoever sets them.
   */
  private long totalTimeMs;
  private long prepareTimeMs;
  private long executeTimeMs;
  private long transformTimeMs;
  private String connectedSystemUuid;
  private String connectedSystemTypeName;
  private String processId;

  /**
   * A null UUID is accepted and stored as given.
   */
  public CstIntegrationData(String integrationUuid) {
    this.integrationUuid = integrationUuid;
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
}
