/*
 * Wraps another sequential paging reader and records a metrics entry for every getInitialCursor
 * and readNext call, leaving the results unchanged. Each timed call starts from a metrics record
 * marked unsuccessful. On success that record is rebuilt with the elapsed time and the success
 * flag, then logged just before the result is returned. On failure the unsuccessful record is
 * logged and the error is rethrown wrapped. The exception translator is passed through from the
 * wrapped reader without timing.
 */
package com.torneno.connectedsystems.salesforce.query;

import com.torneno.connectedsystems.salesforce.query.metrics.ConnectedSystemReaderMetricsData;
import com.torneno.connectedsystems.salesforce.query.metrics.ConnectedSystemReaderMetricsLogger;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.data.query.PagingCursor;
import com.torneno.record.data.query.PagingCursor.SingleFieldSort;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class SequentialSalesforceDataReaderLoggingDecorator
        implements SequentialSourceDataReader<PagingCursor<SingleFieldSort>>{

    public static final String GET_INITIAL_CURSOR = "getInitialCursor";
    public static final String READ_NEXT = "readNext";
    public static final String GET_NUM_ROWS = "getNumRows";

    private final ReadOnlyRecordSource recordSource;
    private final SequentialSourceDataReader<PagingCursor<SingleFieldSort>> sequentialSalesforceDataReader;
    private final ConnectedSystemReaderMetricsLogger connectedSystemReaderMetricsLogger;
    private final String recordTypeUuid;
    /**
     * The record type and correlation id are fixed per decorator and stamped onto every metrics
     * entry it logs.
     */
    private final String correlationId;

    public SequentialSalesforceDataReaderLoggingDecorator(
            SequentialSourceDataReader<PagingCursor<SingleFieldSort>> sequentialSalesforceDataReader,
            ReadOnlyRecordSource recordSource,
            ConnectedSystemReaderMetricsLogger connectedSystemReaderMetricsLogger,
            String recordTypeUuid,
            String correlationId) {
        this.sequentialSalesforceDataReader = sequentialSalesforceDataReader;
        this.recordSource = recordSource;
        this.connectedSystemReaderMetricsLogger = connectedSystemReaderMetricsLogger;
        this.recordTypeUuid = recordTypeUuid;
        this.correlationId = correlationId;
    }

    @Override
    public PagingCursor<SingleFieldSort> getInitialCursor() {
        ResultAndMetrics<PagingCursor<SingleFieldSort>> resultAndMetrics = time(
                GET_INITIAL_CURSOR, sequentialSalesforceDataReader::getInitialCursor);
        return logMetricsAndReturnData(resultAndMetrics);
    }


    @Override
    public BatchWithCursor<PagingCursor<SingleFieldSort>> readNext(
            PagingCursor<SingleFieldSort> cursor,
            int limit
    ) {
        ResultAndMetrics<BatchWithCursor<PagingCursor<SingleFieldSort>>> resultAndMetrics = time(
                READ_NEXT, () -> sequentialSalesforceDataReader.readNext(cursor, limit));
        return logMetricsAndReturnData(resultAndMetrics);
    }

    @Override
    public BatchWithCursor<PagingCursor<SingleFieldSort>> readNext(
            PagingCursor<SingleFieldSort> cursor,
            int limit,
            int previewGridLimit
    ) {
        // Delegates to this class's own two-argument readNext rather than to the wrapped reader's
        // three-argument one, so the call is still timed but previewGridLimit never reaches the
        // wrapped reader.
        return readNext(cursor, limit);
    }
    @Override
    public SourceExceptionTranslator getSourceExceptionTranslator() {
        return sequentialSalesforceDataReader.getSourceExceptionTranslator();
    }

    /**
     * Successful metrics are logged here, after time has returned, so each successful call
     * produces one log entry.
     */
    private <E> E logMetricsAndReturnData(
            ResultAndMetrics<E> resultAndMetrics
    ) {
        ConnectedSystemReaderMetricsData metrics = resultAndMetrics.getMetricsData();
        connectedSystemReaderMetricsLogger.log(metrics);
        return resultAndMetrics.getReturnValue();
    }

    /**
     * Carries a call's result together with its metrics, so the caller can log them before handing
     * back the value.
     */
    private static class ResultAndMetrics<T> {

        ConnectedSystemReaderMetricsData metricsData;
        T returnValue;

        public ResultAndMetrics(
                ConnectedSystemReaderMetricsData metricsData,
                T returnValue) {
            this.metricsData = metricsData;
            this.returnValue = returnValue;
        }

        public ConnectedSystemReaderMetricsData getMetricsData() {
            return metricsData;
        }

        public T getReturnValue() {
            return returnValue;
        }
    }

    // On failure the unsuccessful metrics are logged before the exception is rethrown
    private <E> ResultAndMetrics<E> time(String eventName, Callable<E> timeable) {
        ConnectedSystemReaderMetricsData sfMetricsData = initializeMetricsData(eventName);
        long startTime = System.nanoTime();
        try {
            E value = timeable.call();
            // toMillis truncates, so sub-millisecond precision is lost before the conversion to
            // seconds: 1,534,700 ns becomes 1534 ms and then 1.534 s, and 999,999 ns reports 0.0.
            long timeDelta = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
            sfMetricsData =
                    sfMetricsData.toBuilder().setOverallTimeS(timeDelta / 1000.0).setSuccess(true).build();
            return new ResultAndMetrics<>(sfMetricsData, value);
        } catch ( Exception e) {
            connectedSystemReaderMetricsLogger.log(sfMetricsData);
            throw new RuntimeException(e);
        }
    }

    private ConnectedSystemReaderMetricsData initializeMetricsData(String eventName) {
        // The source uuid is read from the record source on every call rather than cached.
        return ConnectedSystemReaderMetricsData.builder().setRecordTypeUuid(recordTypeUuid)
                .setConnectedSystemUuid(recordSource.getSourceUuid())
                .setCorrelationId(correlationId)
                .setReaderMethodName(eventName)
                .setSuccess(false).build();
    }
}
