/*
 * Contract for a source-specific reader factory: the dispatcher calls canHandle to pick an
 * implementation, then one of the three getters to build a sequential, preview or by-id reader for
 * that same record source.
 */
package com.torneno.connectedsystems.salesforce.query;

import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.query.PreviewSourceDataReader;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.sources.ReadOnlyRecordSource;

public interface ConnectedSystemSourceDataReaderFactory {
    <C extends Cursor> SequentialSourceDataReader<C> getSequentialDataReader(ReadOnlyRecordSource recordSource,
            String recordTypeUuid, String correlationId);

    PreviewSourceDataReader getPreviewDataReader(ReadOnlyRecordSource recordSource, String correlationId);

    boolean canHandle(final ReadOnlyRecordSource recordSource);

    ByIdSourceDataReader getByIdSourceDataReader(ReadOnlyRecordSource recordSource);
}
