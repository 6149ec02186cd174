package com.torneno.connectedsystems.salesforce.query.metrics;

import org.apache.log4j.Logger;

/**
 * Writes one CSV trace line per reader call: record type uuid, connected system uuid, correlation
 * id, reader method, success and overall time in seconds.
 */
public class ConnectedSystemReaderMetricsLogger {
    private static final Logger LOGGER = Logger.getLogger(ConnectedSystemReaderMetricsLogger.class);

    public void log(ConnectedSystemReaderMetricsData data) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.join(",", data.getRecordTypeUuid(), data.getConnectedSystemUuid(), data.getCorrelationId(),
                data.getReaderMethodName(), String.valueOf(data.isSuccess()), String.valueOf(data.getOverallTimeS())));
        }
    }
}
