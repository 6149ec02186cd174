/*
 * Records each integration call in several places: an optional trace line, the single static
 * summary aggregate, Prometheus timings and counters, and then the inherited keyed detail
 * recording with the integration UUID as key. A read-write lock guards the detail step, so
 * recorders proceed together while getAndResetDetailsData swaps in a fresh map alone. Two entry
 * points turn a CstIntegrationData, or a Diagnostic plus partly filled logging data, into that one
 * recordData path. The static initializer registers an instance under INTEGRATION when the class
 * loads.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.connectedsystems.converter.DiagnosticTimeConverter;
import com.torneno.connectedsystems.metrics.CstIntegrationData;
import com.torneno.connectedsystems.metrics.IntegrationAggregatedDataCollector;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.monitoring.prometheus.IntegrationPrometheusMetrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class IntegrationAggregatedDataCollectorAdapter
        extends AggregatedDataCollector<IntegrationLoggingData, IntegrationAggregatedData, String>
        implements IntegrationAggregatedDataCollector {
    private static final IntegrationAggregatedData summaryData = new IntegrationAggregatedData();

    /**
     * Volatile so a map installed by getAndResetDetailsData is seen by other threads at once; the
     * reference is replaced only while the write lock is held.
     */
    private static volatile ConcurrentHashMap<String, IntegrationAggregatedData> detailsData =
            new ConcurrentHashMap<>();

    private static final ReentrantReadWriteLock detailsLock = new ReentrantReadWriteLock();

    static {
        IntegrationAggregatedDataCollectorAdapter collector = new IntegrationAggregatedDataCollectorAdapter();
        AggregatedDataCollectorProvider.setAggregatedDataCollector(AggregatedDataCollectorType.INTEGRATION, collector);
    }

    @Override
    public void recordData(IntegrationLoggingData loggingData) {
        Logger traceLogger = AggregatedDataCollectorType.INTEGRATION.getTraceLogger();
        if (traceLogger.isInfoEnabled()) {
            traceLogger.info(summaryData.getTraceLine(loggingData));
        }
        summaryData.recordData(loggingData);
        logIntegrationPrometheusMetrics(loggingData);

        // The read lock is shared by concurrent recordData calls but excludes the write lock, so
        // getAndResetDetailsData cannot swap the map while any call is inside this detail step.
        detailsLock.readLock().lock();
        try {
            recordDetailedData(loggingData.getIntegrationUuid(), loggingData);
        } finally {
            detailsLock.readLock().unlock();
        }
    }

    @Override
    public IntegrationAggregatedData getSummaryData() {
        return summaryData;
    }

    /**
     * Returns the live map without taking the lock, and the next reset may replace it.
     */
    public ConcurrentHashMap<String, IntegrationAggregatedData> getDetailsData() {
        return detailsData;
    }

    public ConcurrentHashMap<String, IntegrationAggregatedData> getAndResetDetailsData() {
        detailsLock.writeLock().lock();
        try {
            // Taking the write lock first waits for in-flight detail steps to finish, so the swap
            // falls between them.
            ConcurrentHashMap<String, IntegrationAggregatedData> oldDetailsData = detailsData;
            detailsData = new ConcurrentHashMap<>();
            return oldDetailsData;
        } finally {
            detailsLock.writeLock().unlock();
        }
    }

    @Override
    public IntegrationAggregatedData createNewAggregatedData(String key, IntegrationLoggingData loggingData) {
        return new IntegrationAggregatedData();
    }

    public void logIntegrationExecutionData(CstIntegrationData cstIntegrationData) {
        // Copies every field from the CstIntegrationData except statusCode, which stays null, then
        // takes the usual recording path.
        IntegrationLoggingData integrationLoggingData = new IntegrationLoggingData(cstIntegrationData);
        recordData(integrationLoggingData);
    }

    public void logIntegrationExecutionData(Diagnostic diagnostic, IntegrationLoggingData loggingData) {
        // Total time is always set from the overall start and end. Prepare time needs a request
        // start, and execute and transform times need both a request start and a request end. A
        // phase whose timestamps are missing keeps the value loggingData already held, which is 0
        // for a freshly constructed object.
        Double overallStartTime = DiagnosticTimeConverter.getOverallStartTime(diagnostic);
        Double overallEndTime = DiagnosticTimeConverter.getOverallEndTime(diagnostic);
        Integer downloadTime = DiagnosticTimeConverter.getDownloadTime(diagnostic);
        Double requestStartTime = DiagnosticTimeConverter.getRequestStartTime(diagnostic);
        Double requestEndTime = DiagnosticTimeConverter.getRequestEndTime(diagnostic);
        Integer totalTime =
                DiagnosticTimeConverter.calculateTotalExpressionEvaluationTiming(overallEndTime, overallStartTime);

        loggingData.setTotalTimeMs(totalTime);
        if (requestStartTime != null) {
            Integer prepareTiming = DiagnosticTimeConverter.calculatePrepareTiming(requestStartTime, overallStartTime);
            loggingData.setPrepareTimeMs(prepareTiming);
            if (requestEndTime != null) {
                Integer executeTiming =
                        DiagnosticTimeConverter.calculateExecuteTiming(requestEndTime, requestStartTime, downloadTime);
                loggingData.setExecuteTimeMs(executeTiming);

                Integer transformTiming =
                        DiagnosticTimeConverter.calculateTransformTiming(overallEndTime, requestEndTime, downloadTime);
                loggingData.setTransformTimeMs(transformTiming);
            }
        }
        recordData(loggingData);
    }

    /**
     * Timings are reported for every call, even for phases left at 0. Exactly one of the success
     * and error counters is incremented per call, and the timeout counter is bumped on its own, so
     * a call that fails by timing out raises both the error and timeout counts.
     */
    private void logIntegrationPrometheusMetrics(IntegrationLoggingData loggingData) {
        IntegrationPrometheusMetrics.logIntegrationResponseTime(loggingData.getTotalTimeMs());
        IntegrationPrometheusMetrics.logIntegrationPrepareTime(loggingData.getPrepareTimeMs());
        IntegrationPrometheusMetrics.logIntegrationExecuteTime(loggingData.getExecuteTimeMs());
        IntegrationPrometheusMetrics.logIntegrationTransformTime(loggingData.getTransformTimeMs());

        if (loggingData.isSuccess()) {
            IntegrationPrometheusMetrics.incrementIntegrationSuccessCount();
        } else {
            IntegrationPrometheusMetrics.incrementIntegrationErrorCount();
        }

        if (loggingData.isTimedOut()) {
            IntegrationPrometheusMetrics.incrementIntegrationTimeoutCount();
        }
    }
}
