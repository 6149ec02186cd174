/*
 * Supplies per-call plugin timing columns to the monitoring framework's aggregated logging. The
 * nested enum fixes the column order, labels and per-level visibility, and getTraceLine,
 * getValueForColumn and getColumns all follow that order. recordData overwrites the held fields
 * with the latest CstPluginData rather than summing it, reset clears them, and isEmpty reports
 * whether they are in the cleared state. The two layout classes pass the same column set to the
 * base layout with a trace or details level.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.monitoring.AggregatedData;

import java.util.ArrayList;
import java.util.List;

public class CstPluginAggregatedData extends AggregatedData<CstPluginData> {
  /**
   * All seven columns are flagged visible at every level, so the visibility checks filter nothing
   * out.
   */
  public enum CstPluginAggregatedColumn implements AggregatedData.AggregatedColumn {
    CONNECTED_SYSTEM("Connected System", true, true, true),
    TEMPLATE("Template", true, true, true),
    TEMPLATE_TYPE("Template Type", true, true, true),
    OPERATION("Operation", true, true, true),
    PLUGIN_TIME("Plugin Time (ms)", true, true, true),
    TOTAL_TIME("Total Time (ms)", true, true, true),
    AUTH_TYPE("Auth Type", true, true, true);

    private final String label;
    private final boolean showInTrace;
    private final boolean showInSummary;
    private final boolean showInDetails;

    private CstPluginAggregatedColumn(
        String label, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
      this.label = label;
      this.showInTrace = showInTrace;
      this.showInSummary = showInSummary;
      this.showInDetails = showInDetails;
    }

    public String getColumnName() {
      return label;
    }

    public boolean isShownInTrace() {
      return showInTrace;
    }

    public boolean isShownInSummary() {
      return showInSummary;
    }

    public boolean isShownInDetails() {
      return showInDetails;
    }
  }

  private String connectedSystem;
  private String templateName;
  private String templateType;
  private String operation;
  private long pluginTimeMs;
  private long totalTimeMs;
  private String authType;

  protected void reset() {
    connectedSystem = null;
    templateName = null;
    templateType = null;
    operation = null;
    pluginTimeMs = 0;
    totalTimeMs = 0;
    // authType resets to an empty string rather than null, and isEmpty does not look at it, so a
    // freshly reset instance still reports empty.
    authType = "";
  }

  @Override
  public void recordData(CstPluginData loggingData) {
    connectedSystem = loggingData.getConnectedSystemTemplateId();
    templateName = loggingData.getTemplateName();
    templateType = loggingData.getTemplateType();
    operation = loggingData.getOperation();
    pluginTimeMs = loggingData.getPluginTimeMs();
    totalTimeMs = loggingData.getTotalTime();
    authType = loggingData.getAuthType();
  }

  @Override
  public List<Object> getTraceLine(CstPluginData loggingData) {
    // Reads straight from the passed record, not from the held fields, so it needs no prior
    // recordData call; values appear in enum declaration order.
    List<Object> traceLine = new ArrayList<>();
    for (CstPluginAggregatedColumn column : CstPluginAggregatedColumn.values()) {
      if (column.isShownInTrace()) {
        switch (column) {
          case CONNECTED_SYSTEM:
            traceLine.add(loggingData.getConnectedSystemTemplateId());
            break;
          case TEMPLATE:
            traceLine.add(loggingData.getTemplateName());
            break;
          case TEMPLATE_TYPE:
            traceLine.add(loggingData.getTemplateType());
            break;
          case OPERATION:
            traceLine.add(loggingData.getOperation());
            break;
          case PLUGIN_TIME:
            traceLine.add(loggingData.getPluginTimeMs());
            break;
          case TOTAL_TIME:
            traceLine.add(loggingData.getTotalTime());
            break;
          case AUTH_TYPE:
            traceLine.add(loggingData.getAuthType());
            break;
          default:
            break;
        }
      }
    }
    return traceLine;
  }

  public static class TraceLayout extends AbstractLogLayout {
    public TraceLayout() {
      super(CstPluginAggregatedColumn.values(), MonitoringLevel.TRACE);
    }
  }

  public static class DetailsLayout extends AbstractLogLayout {
    public DetailsLayout() {
      super(CstPluginAggregatedColumn.values(), MonitoringLevel.DETAILS);
    }
  }

  public Object getValueForColumn(String column) {
    // Expects the enum constant name, such as PLUGIN_TIME, not the display label. Enum.valueOf
    // throws IllegalArgumentException for an unknown name and NullPointerException for null. Time
    // columns come back boxed as Long.
    switch (CstPluginAggregatedColumn.valueOf(column)) {
      case CONNECTED_SYSTEM:
        return connectedSystem;
      case TEMPLATE:
        return templateName;
      case TEMPLATE_TYPE:
        return templateType;
      case OPERATION:
        return operation;
      case PLUGIN_TIME:
        return pluginTimeMs;
      case TOTAL_TIME:
        return totalTimeMs;
      case AUTH_TYPE:
        return authType;
      default:
        return null;
    }
  }

  public boolean isEmpty() {
    return connectedSystem == null
        && templateName == null
        && templateType == null
        && operation == null
        && pluginTimeMs == 0
        && totalTimeMs == 0;
  }

  public AggregatedColumn[] getColumns() {
    return CstPluginAggregatedColumn.values();
  }
}
