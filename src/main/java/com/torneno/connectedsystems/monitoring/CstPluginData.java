/*
 * Carries the values of one connected-system plugin call for monitoring: identifiers, operation,
 * auth type and plugin time are fixed at construction, while the total time is held by the
 * LoggingData superclass and can still be changed through setTotalTime.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.monitoring.LoggingData;

public class CstPluginData extends LoggingData {

  private final String templateName;
  private final String connectedSystemTemplateId;
  private final String operation;
  private final long pluginTimeMs;
  private final String templateType;
  private final String authType;

  /**
   * The connectedSystem argument is stored as the connected system template id, and totalTimeMs
   * goes to the superclass rather than to a field here.
   */
  public CstPluginData(
      String connectedSystem,
      String templateName,
      String operation,
      long pluginTimeMs,
      long totalTimeMs,
      String templateType,
      String authType) {
    super(totalTimeMs);
    this.connectedSystemTemplateId = connectedSystem;
    this.templateName = templateName;
    this.operation = operation;
    this.pluginTimeMs = pluginTimeMs;
    this.templateType = templateType;
    this.authType = authType;
  }

  @Override
  public long getTotalTime() {
    return super.getTotalTime();
  }

  @Override
  public void setTotalTime(long totalTime) {
    super.setTotalTime(totalTime);
  }

  public String getTemplateName() {
    return templateName;
  }

  public String getConnectedSystemTemplateId() {
    return connectedSystemTemplateId;
  }

  public String getOperation() {
    return operation;
  }

  public long getPluginTimeMs() {
    return pluginTimeMs;
  }

  public String getTemplateType() {
    return templateType;
  }

  public String getAuthType() {
    return authType;
  }
}
