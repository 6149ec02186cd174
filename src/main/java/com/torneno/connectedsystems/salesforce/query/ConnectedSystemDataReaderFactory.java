/*
 * Routes each reader request to the first per-source factory in its list that accepts the record
 * source, then forwards the call's arguments to it unchanged. The lookup runs again on every call
 * and nothing is cached. When several factories accept the same source, list order alone decides
 * which one builds the reader.
 */
package com.torneno.connectedsystems.salesforce.query;

import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.query.PreviewSourceDataReader;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.util.List;

public class ConnectedSystemDataReaderFactory {
    /**
     * Order matters here: a factory that accepts every source, such as
     * SalesforceDataReaderFactory, shadows every factory listed after it.
     */
    private final List<ConnectedSystemSourceDataReaderFactory> connectedSystemSourceDataReaderFactories;

    public ConnectedSystemDataReaderFactory(
            List<ConnectedSystemSourceDataReaderFactory> connectedSystemSourceDataReaderFactories) {
        this.connectedSystemSourceDataReaderFactories = connectedSystemSourceDataReaderFactories;
    }

    public <C extends Cursor> SequentialSourceDataReader<C> getSequentialDataReader(
            ReadOnlyRecordSource recordSource,
            String recordTypeUuid, String correlationId) {
        ConnectedSystemSourceDataReaderFactory connectedSystemSourceDataReaderFactory = getConnectedSystemSourceDataReaderFactory(
                recordSource);
        return connectedSystemSourceDataReaderFactory.getSequentialDataReader(recordSource, recordTypeUuid, correlationId);
    }

    public PreviewSourceDataReader getPreviewDataReader(ReadOnlyRecordSource recordSource, String correlationId) {
        ConnectedSystemSourceDataReaderFactory connectedSystemSourceDataReaderFactory = getConnectedSystemSourceDataReaderFactory(
                recordSource);
        return connectedSystemSourceDataReaderFactory.getPreviewDataReader(recordSource, correlationId);
    }

    public ByIdSourceDataReader getByIdSourceDataReader(ReadOnlyRecordSource recordSource) {
        ConnectedSystemSourceDataReaderFactory connectedSystemSourceDataReaderFactory = getConnectedSystemSourceDataReaderFactory(recordSource);
        return connectedSystemSourceDataReaderFactory.getByIdSourceDataReader(recordSource);
    }

    /**
     * Throws a RuntimeException when no factory accepts the source, which is always the outcome
     * for an empty list.
     */
    private ConnectedSystemSourceDataReaderFactory getConnectedSystemSourceDataReaderFactory(ReadOnlyRecordSource recordSource) {
        return connectedSystemSourceDataReaderFactories.stream()
                .filter(factory -> factory.canHandle(recordSource))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Invalid record data source found."));
    }
}
