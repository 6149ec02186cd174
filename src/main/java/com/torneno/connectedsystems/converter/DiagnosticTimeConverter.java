/*
 * Derives a timing breakdown from a diagnostic's timestamps, writes it into a test-result record,
 * and records the execute time as a product metric. Each phase is written only when its timestamps
 * are present. Every difference goes through Cast.toJavaTimestamp and is truncated to int.
 * Download time is added to execute time and subtracted from transform time. With request start 0,
 * request end 100, overall end 300 and download 50, execute is 150 and transform is 150.
 */
package com.torneno.connectedsystems.converter;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentRecord;

public final class DiagnosticTimeConverter {

    private static final String EXECUTION_TIME_METRIC_KEY = "integrationDesigner.testExecutionTimeMs";

    /**
     * A diagnostic with this name stores its timestamps in a Record. Any other diagnostic stores
     * them in a Dictionary of variants; see getDoubleFromDiagnostic.
     */
    private static final String DIAGNOSTIC_NAME = "com.talsatra.integration.httpcore.http-diagnostics";

    private DiagnosticTimeConverter() {
    }

    public static void addTimings(FluentRecord testResult, Diagnostic diagnostic, String pluginId) {
        Double overallStartTime = getOverallStartTime(diagnostic);
        Double overallEndTime = getOverallEndTime(diagnostic);

        Integer downloadTime = getDownloadTime(diagnostic);

        Double requestStartTime = getRequestStartTime(diagnostic);
        Double requestEndTime = getRequestEndTime(diagnostic);

        // runtimeExecutionMs is overall end minus overall start; overall start is read but not
        // null-checked.
        if (overallEndTime != null) {
            Integer runtimeTiming = calculateTotalExpressionEvaluationTiming(overallEndTime, overallStartTime);
            testResult.put("runtimeExecutionMs", Type.INTEGER.valueOf(runtimeTiming));
        }
        // prepareTimeMs is the gap between overall start and the request being sent. Execute and
        // transform are nested inside this block, so neither is written without a request start.
        if (requestStartTime != null) {
            Integer prepareTiming = calculatePrepareTiming(requestStartTime, overallStartTime);
            testResult.put("prepareTimeMs", Type.INTEGER.valueOf(prepareTiming));
            if (requestEndTime != null) {
                Integer executeTiming = calculateExecuteTiming(requestEndTime, requestStartTime, downloadTime);
                // The metric is recorded each time executeTimeMs is written, using the same
                // download-adjusted value.
                logExecutionTimeMetric(pluginId, executeTiming);
                testResult.put("executeTimeMs", Type.INTEGER.valueOf(executeTiming));

                if (overallEndTime != null) {
                    Integer transformTiming = calculateTransformTiming(overallEndTime, requestEndTime, downloadTime);
                    testResult.put("transformTimeMs", Type.INTEGER.valueOf(transformTiming));
                }
            }
        }
    }

    private static void logExecutionTimeMetric(String pluginId, Integer executeTiming) {
        String keyToLog = EXECUTION_TIME_METRIC_KEY;
        // Only the "system.http" plugin uses the bare key. Any other id is appended in brackets,
        // so pluginId "abc" logs under "integrationDesigner.testExecutionTimeMs.[abc]".
        if (!"system.http".equals(pluginId)) {
            keyToLog = String.format("%s.[%s]", EXECUTION_TIME_METRIC_KEY, pluginId);
        }
        ProductMetricsAggregatedDataCollector.recordData(keyToLog, executeTiming.intValue());
    }

    public static Double getOverallStartTime(Diagnostic diagnostic) {
        return getDoubleFromDiagnostic(diagnostic, "totalExpressionEvaluationStartTime");
    }

    public static Double getOverallEndTime(Diagnostic diagnostic) {
        return getDoubleFromDiagnostic(diagnostic, "totalExpressionEvaluationEndTime");
    }

    public static Double getRequestStartTime(Diagnostic diagnostic) {
        return getDoubleFromDiagnostic(diagnostic, "requestStartTime");
    }

    public static Double getRequestEndTime(Diagnostic diagnostic) {
        return getDoubleFromDiagnostic(diagnostic, "requestEndTime");
    }

    public static Integer getDownloadTime(Diagnostic diagnostic) {
        // Any exception while reading or converting either download timestamp yields 0, which
        // leaves execute and transform unadjusted.
        try {
            Long downloadTimingMillis = Cast.toJavaTimestamp(getDoubleFromDiagnostic(diagnostic, "downloadEndTime"))
                    - Cast.toJavaTimestamp(getDoubleFromDiagnostic(diagnostic, "downloadStartTime"));
            return downloadTimingMillis.intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public static Integer calculateTotalExpressionEvaluationTiming(Double overallEndTime, Double overallStartTime) {
        Long runtimeTimingMillis = Cast.toJavaTimestamp(overallEndTime) - Cast.toJavaTimestamp(overallStartTime);
        // intValue truncates the long millisecond difference, so a difference outside int range
        // wraps.
        return runtimeTimingMillis.intValue();
    }

    public static Integer calculatePrepareTiming(Double requestStartTime, Double overallStartTime) {
        Long prepareTimingMillis = Cast.toJavaTimestamp(requestStartTime) - Cast.toJavaTimestamp(overallStartTime);
        return prepareTimingMillis.intValue();
    }

    public static Integer calculateExecuteTiming(Double requestEndTime, Double requestStartTime, Integer downloadTime) {
        Long executeTimingMillis = Cast.toJavaTimestamp(requestEndTime) - Cast.toJavaTimestamp(requestStartTime);
        // Download time is counted as part of execution.
        return executeTimingMillis.intValue() + downloadTime;
    }

    public static Integer calculateTransformTiming(Double overallEndTime, Double requestEndTime, Integer downloadTime) {
        Long transformTimingMillis = Cast.toJavaTimestamp(overallEndTime) - Cast.toJavaTimestamp(requestEndTime);
        // Download time is removed from the transform phase, mirroring its addition in
        // calculateExecuteTiming.
        return transformTimingMillis.intValue() - downloadTime;
    }

    /**
     * The Record layout returns the timestamp directly. The Dictionary layout holds a variant that
     * must be unwrapped with getValue. Both results are cast to Double.
     */
    private static Double getDoubleFromDiagnostic(Diagnostic diagnostic, String key) {
        if (DIAGNOSTIC_NAME.equals(diagnostic.getName())) {
            return (Double) ((com.torneno.core.data.Record) diagnostic.getValue().getValue()).get(key);
        } else {
            return (Double) ((Dictionary) diagnostic.getValue().getValue()).get(key).getValue();
        }

    }
}
