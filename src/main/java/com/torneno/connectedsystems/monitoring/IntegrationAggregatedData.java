/*
 * Accumulates integration calls into one aggregate. recordData copies the call's identity fields,
 * bumps the execution, failure and timeout counters, and feeds four Metric timers for total,
 * prepare, execute and transform time. The nested IntegrationColumn enum names each column and
 * flags whether it appears in trace, summary or details output. getValueForColumn reads aggregate
 * values by column name, while getTraceLine builds one row from a single call without touching the
 * aggregate. reset returns the object to its freshly built state so it can be reused.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.monitoring.AggregatedData;
import com.torneno.common.monitoring.Metric;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IntegrationAggregatedData extends AggregatedData<IntegrationLoggingData> {
    private static final Logger LOG = Logger.getLogger(IntegrationAggregatedData.class);

    /**
     * Identity fields start as empty strings rather than null, which equals and hashCode rely on
     * when they call methods on these fields of an aggregate that has no recorded calls.
     */
    private String integrationUuid = "";
    private String method = "";
    private String connectedSystemUuid = "";
    private String connectedSystemTypeName = "";
    /**
     * Incremented once per recordData call whatever the outcome, so failureCount and timeoutCount
     * never exceed it; a call that both fails and times out adds to both of them.
     */
    private int executionCount = 0;
    private int failureCount = 0;
    private int timeoutCount = 0;

    /**
     * Each Metric holds one phase's samples, which are read back as mean, minimum and maximum.
     */
    private Metric totalTimeMs = new Metric();
    private Metric prepareTimeMs = new Metric();
    private Metric executeTimeMs = new Metric();
    private Metric transformTimeMs = new Metric();

    @Override
    public void recordData(IntegrationLoggingData loggingData) {
        // Identity is overwritten rather than accumulated, so it shows the most recent call:
        // recording a call for integration A and then one for B leaves integrationUuid as B while
        // executionCount is 2.
        integrationUuid = loggingData.getIntegrationUuid();
        method = loggingData.getMethod();
        connectedSystemUuid = loggingData.getConnectedSystemUuid();
        connectedSystemTypeName = loggingData.getConnectedSystemTypeName();

        executionCount++;

        // A call counts as a failure whenever success is false, including a call that also timed
        // out.
        if (!loggingData.isSuccess()) {
            failureCount++;
        }

        if (loggingData.isTimedOut()) {
            timeoutCount++;
        }

        totalTimeMs.record(loggingData.getTotalTimeMs());
        prepareTimeMs.record(loggingData.getPrepareTimeMs());
        executeTimeMs.record(loggingData.getExecuteTimeMs());
        transformTimeMs.record(loggingData.getTransformTimeMs());
    }

    /**
     * True for a new or just-reset aggregate, since only recordData raises executionCount.
     */
    public boolean isEmpty() {
        return executionCount == 0;
    }

    /**
     * Clears the Metric objects in place rather than replacing them, so the fields keep referring
     * to the same instances.
     */
    public void reset() {
        integrationUuid = "";
        method = "";
        connectedSystemUuid = "";
        connectedSystemTypeName = "";
        executionCount = 0;
        failureCount = 0;
        timeoutCount = 0;
        totalTimeMs.reset();
        prepareTimeMs.reset();
        executeTimeMs.reset();
        transformTimeMs.reset();
    }

    /**
     * Returns every IntegrationColumn, including the per-call columns for which getValueForColumn
     * yields null.
     */
    public AggregatedColumn[] getColumns() {
        return IntegrationColumn.values();
    }

    public Object getValueForColumn(String column) {
        try {
            // The name must match a constant exactly. For example, 'TOTAL_COUNT' returns
            // executionCount, while the display name 'Total Count' throws IllegalArgumentException
            // and ends in the catch below. A null name raises NullPointerException from valueOf,
            // which this catch does not handle.
            switch (IntegrationColumn.valueOf(column)) {
                case INTEGRATION_UUID:
                    return integrationUuid;
                case METHOD:
                    return method;
                case CONNECTED_SYSTEM_UUID:
                    return connectedSystemUuid;
                case CONNECTED_SYSTEM_TYPE_NAME:
                    return connectedSystemTypeName;
                case TOTAL_COUNT:
                    return executionCount;
                case FAILURE_COUNT:
                    return failureCount;
                case TIMEOUT_COUNT:
                    return timeoutCount;
                case TOTAL_MEAN_TIME_IN_MS:
                    return totalTimeMs.getMean();
                case TOTAL_MINIMUM_TIME_IN_MS:
                    return totalTimeMs.getMin();
                case TOTAL_MAXIMUM_TIME_IN_MS:
                    return totalTimeMs.getMax();
                case PREPARE_MEAN_TIME_IN_MS:
                    return prepareTimeMs.getMean();
                case PREPARE_MINIMUM_TIME_IN_MS:
                    return prepareTimeMs.getMin();
                case PREPARE_MAXIMUM_TIME_IN_MS:
                    return prepareTimeMs.getMax();
                case EXECUTE_MEAN_TIME_IN_MS:
                    return executeTimeMs.getMean();
                case EXECUTE_MINIMUM_TIME_IN_MS:
                    return executeTimeMs.getMin();
                case EXECUTE_MAXIMUM_TIME_IN_MS:
                    return executeTimeMs.getMax();
                case TRANSFORM_MEAN_TIME_IN_MS:
                    return transformTimeMs.getMean();
                case TRANSFORM_MINIMUM_TIME_IN_MS:
                    return transformTimeMs.getMin();
                case TRANSFORM_MAXIMUM_TIME_IN_MS:
                    return transformTimeMs.getMax();
                // Reached by per-call columns such as SUCCESS, USERNAME, TOTAL_TIME_IN_MS and
                // STATUS_CODE, whose values belong to a single call and are not kept in the
                // aggregate.
                default:
                    return null;
            }
        } catch (IllegalArgumentException e) {
            LOG.error("Invalid IntegrationColumn: " + column);
            return null;
        }
    }

    @Override
    public List<Object> getTraceLine(IntegrationLoggingData loggingData) {
        IntegrationColumn[] columns = IntegrationColumn.values();
        // Sized to the full column count as an upper bound, since only the trace columns are
        // added.
        List<Object> traceLine = new ArrayList<>(columns.length);

        for (IntegrationColumn column : columns) {
            if (column.isShownInTrace()) {
                switch (column) {
                    case INTEGRATION_UUID:
                        traceLine.add(loggingData.getIntegrationUuid());
                        break;
                    case METHOD:
                        traceLine.add(loggingData.getMethod());
                        break;
                    case CONNECTED_SYSTEM_UUID:
                        traceLine.add(loggingData.getConnectedSystemUuid());
                        break;
                    case SUCCESS:
                        traceLine.add(loggingData.isSuccess());
                        break;
                    case TIMEOUT:
                        traceLine.add(loggingData.isTimedOut());
                        break;
                    case USERNAME:
                        traceLine.add(loggingData.getUsername());
                        break;
                    case TOTAL_TIME_IN_MS:
                        traceLine.add(loggingData.getTotalTimeMs());
                        break;
                    case PREPARE_TIME_IN_MS:
                        traceLine.add(loggingData.getPrepareTimeMs());
                        break;
                    case EXECUTE_TIME_IN_MS:
                        traceLine.add(loggingData.getExecuteTimeMs());
                        break;
                    case TRANSFORM_TIME_IN_MS:
                        traceLine.add(loggingData.getTransformTimeMs());
                        break;
                    case PROCESS_ID:
                        traceLine.add(loggingData.getProcessId());
                        break;
                    case STATUS_CODE:
                        traceLine.add(loggingData.getStatusCode());
                        break;
                    // No trace-flagged column reaches here, because isShownInTrace filters out
                    // CONNECTED_SYSTEM_TYPE_NAME and every summary column before the switch.
                    default:
                        break;
                }
            }
        }

        return traceLine;
    }

    /**
     * The three layouts differ only in the MonitoringLevel they pass to AbstractLogLayout together
     * with the same full column set.
     */
    public static class TraceLayout extends AbstractLogLayout {
        public TraceLayout() {
            super(IntegrationColumn.values(), MonitoringLevel.TRACE);
        }
    }

    public static class SummaryLayout extends AbstractLogLayout {
        public SummaryLayout() {
            super(IntegrationColumn.values(), MonitoringLevel.SUMMARY);
        }
    }

    public static class DetailsLayout extends AbstractLogLayout {
        public DetailsLayout() {
            super(IntegrationColumn.values(), MonitoringLevel.DETAILS);
        }
    }

    /**
     * The constructor flags are, in order, shown in trace, in summary and in details. The per-call
     * columns other than the identity ones are trace-only. INTEGRATION_UUID, METHOD and
     * CONNECTED_SYSTEM_UUID are trace and details, and CONNECTED_SYSTEM_TYPE_NAME is details only.
     * Counters and timers are summary and details, so no column is in both trace and summary.
     */
    public enum IntegrationColumn implements AggregatedColumn {
        // Individual fields
        INTEGRATION_UUID("Integration UUID", true, false, true),
        SUCCESS("Success", true, false, false),
        TIMEOUT("Timeout", true, false, false),
        USERNAME("Username", true, false, false),
        METHOD("Operation/Method", true, false, true),
        TOTAL_TIME_IN_MS("Total Time (ms)", true, false, false),
        PREPARE_TIME_IN_MS("Prepare Time (ms)", true, false, false),
        EXECUTE_TIME_IN_MS("Execute time (ms)", true, false, false),
        TRANSFORM_TIME_IN_MS("Transform Time (ms)", true, false, false),
        CONNECTED_SYSTEM_UUID("Connected System UUID", true, false, true),
        CONNECTED_SYSTEM_TYPE_NAME("Connected System Type Name", false, false, true),
        PROCESS_ID("Process ID", true, false, false),
        STATUS_CODE("Status Code", true, false, false),
        // Summary counters
        TOTAL_COUNT("Total Count", false, true, true),
        FAILURE_COUNT("Failure Count", false, true, true),
        TIMEOUT_COUNT("Timeout Count", false, true, true),
        // Summary timers
        TOTAL_MEAN_TIME_IN_MS("Mean Total Time (ms)", false, true, true),
        TOTAL_MINIMUM_TIME_IN_MS("Minimum Total Time (ms)", false, true, true),
        TOTAL_MAXIMUM_TIME_IN_MS("Maximum Total Time (ms)", false, true, true),
        PREPARE_MEAN_TIME_IN_MS("Prepare Mean Time (ms)", false, true, true),
        PREPARE_MINIMUM_TIME_IN_MS("Prepare Minimum Time (ms)", false, true, true),
        PREPARE_MAXIMUM_TIME_IN_MS("Prepare Maximum Time (ms)", false, true, true),
        EXECUTE_MEAN_TIME_IN_MS("Execute Mean Time (ms)", false, true, true),
        EXECUTE_MINIMUM_TIME_IN_MS("Execute Minimum Time (ms)", false, true, true),
        EXECUTE_MAXIMUM_TIME_IN_MS("Execute Maximum Time (ms)", false, true, true),
        TRANSFORM_MEAN_TIME_IN_MS("Transform Mean Time (ms)", false, true, true),
        TRANSFORM_MINIMUM_TIME_IN_MS("Transform Minimum Time (ms)", false, true, true),
        TRANSFORM_MAXIMUM_TIME_IN_MS("Transform Maximum Time (ms)", false, true, true);

        private final String columnName;
        private final boolean showInTrace;
        private final boolean showInSummary;
        private final boolean showInDetails;

        IntegrationColumn(
                String columnName,
                boolean showInTrace,
                boolean showInSummary,
                boolean showInDetails
        ) {
            this.columnName = columnName;
            this.showInTrace = showInTrace;
            this.showInSummary = showInSummary;
            this.showInDetails = showInDetails;
        }

        /**
         * Display header text, distinct from the constant name that getValueForColumn expects.
         */
        public String getColumnName() {
            return columnName;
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

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof IntegrationAggregatedData)) {
            return false;
        }

        IntegrationAggregatedData integrationAggregatedData = (IntegrationAggregatedData) o;

        // Compares every aggregated field, including the four Metric objects through their own
        // equals, so two aggregates with the same identity but different counts are unequal.
        return integrationUuid.equals(integrationAggregatedData.integrationUuid)
            && method.equals(integrationAggregatedData.method)
            && connectedSystemUuid.equals(integrationAggregatedData.connectedSystemUuid)
            && connectedSystemTypeName.equals(integrationAggregatedData.connectedSystemTypeName)
            && executionCount == integrationAggregatedData.executionCount
            && failureCount == integrationAggregatedData.failureCount
            && timeoutCount == integrationAggregatedData.timeoutCount
            && totalTimeMs.equals(integrationAggregatedData.totalTimeMs)
            && prepareTimeMs.equals(integrationAggregatedData.prepareTimeMs)
            && executeTimeMs.equals(integrationAggregatedData.executeTimeMs)
            && transformTimeMs.equals(integrationAggregatedData.transformTimeMs);
    }

    @Override
    public int hashCode() {
        // Hashing only the UUID stays consistent with equals, because equal aggregates always
        // share a UUID; the hash changes whenever recordData or reset changes that field.
        return integrationUuid.hashCode();
    }
}
