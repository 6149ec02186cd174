/*
 * Reads a Salesforce object's records sequentially in pages, using a cursor that remembers the
 * last record-id value seen. getInitialCursor sets up a sort on the record source's record-id
 * field with no last value. Each readNext sends that sort, the last-seen value and the limit to
 * the client's paging query, converts the response, and returns the rows with a cursor carrying
 * the last row's id. Callers must feed each returned cursor into the next readNext. The instance
 * keeps a running row total across calls, used only in I/O error messages, so it counts rows
 * across every read made through the same instance.
 */
package com.torneno.connectedsystems.salesforce.query;

import com.torneno.common.query.LogicalExpression;
import com.torneno.connectedsystems.DataIngestionMessage;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.salesforce.client.SalesforceModernRecordClient;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.client.entities.soqlQuery.ExecuteSoqlQueryResponse;
import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.torneno.connectedsystems.salesforce.converters.SalesforceSourceExceptionTranslator;
import com.torneno.connectedsystems.salesforce.converters.SoqlQueryResponseToBatchConverter;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.data.query.PagingCursor;
import com.torneno.record.data.query.PagingCursor.SingleFieldSort;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SequentialSalesforceDataReaderImpl
        implements SequentialSourceDataReader<PagingCursor<SingleFieldSort>> {

    private final String sObjectType;
    private final LogicalExpression<?> sourceFilter;
    private final SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter;
    private final SalesforceModernRecordClient salesforceClient;
    private final DataIngestionMessage.Builder dataIngestionMessage;
    private final ReadOnlyRecordSource recordSource;
    private final List<SObjectField> sObjectFields;
    private final SourceExceptionTranslator sourceExceptionTranslator;
    /**
     * The field names from the record source are what the query selects, while the converter is
     * given sObjectFields; the two lists are supplied separately.
     */
    private final ImmutableList<String> sourceFieldNames;
    /**
     * Running count of rows returned by all readNext calls on this instance; it is reported as the
     * start index when a fetch fails.
     */
    private Integer totalNumberOfRowsRead = 0;

    protected static final String GET_FIELDS_ERROR = "Error retrieving fields from Salesforce";
    protected static final String FETCH_BATCH_ERROR = "Error fetching batch with correlation id %s, start index %s from Salesforce";
    protected static final String ACCESS_TOKEN_ERROR = "Error fetching access token";
    protected static final String ERROR_QUERYING_SALESFORCE = "Error querying Salesforce";


    public SequentialSalesforceDataReaderImpl(
            ConnectedSystemData connectedSystemData,
            SalesforceModernRecordClient salesforceClient,
            ReadOnlyRecordSource recordSource,
            String sObjectType,
            List<SObjectField> sObjectFields,
            LogicalExpression<?> sourceFilter,
            SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter
                                            ) {
        this.salesforceClient = salesforceClient;
        this.recordSource = recordSource;
        this.sObjectType = sObjectType;
        this.sObjectFields = sObjectFields;
        this.sourceFilter = sourceFilter;
        this.soqlQueryResponseToBatchConverter = soqlQueryResponseToBatchConverter;
        this.dataIngestionMessage =  DataIngestionMessage.builder(connectedSystemData);
        // The translator is created here rather than injected, so getSourceExceptionTranslator
        // always hands back this Salesforce-specific instance.
        this.sourceExceptionTranslator = new SalesforceSourceExceptionTranslator();
        this.sourceFieldNames = recordSource.getSourceFieldNamesReadOnly();
    }

    @Override
    public PagingCursor<SingleFieldSort> getInitialCursor() {
        SingleFieldSort singleFieldSort =
                new SingleFieldSort(recordSource.getRecordIdSourceFieldName(), true);
       return new PagingCursor<>(singleFieldSort);
    }

    @Override
    public BatchWithCursor<PagingCursor<SingleFieldSort>> readNext(PagingCursor<SingleFieldSort> cursor, int limit) {
        try {
            ExecuteSoqlQueryResponse response = salesforceClient.pagingQuery(sObjectType,
                                                                              sourceFieldNames,
                                                                              sourceFilter,
                                                                              cursor.getSort(),
                                                                              cursor.getLastSeenSortValue(),
                                                                              limit);
            List<Map<String, Object>> batch = soqlQueryResponseToBatchConverter.convert(response, sObjectFields).getRows();

            // A batch counts as having more data whenever it has at least one row, even a short
            // one, so the sequence ends only when a call returns zero rows. With limit 100 and 250
            // matching records, the calls return 100, 100, 50 and then 0.
            boolean isMoreDataAvailable = !batch.isEmpty();
            int batchSize = batch.size();
            Object lastSeenSortValue = null;
            if(isMoreDataAvailable) {
                // The last row's record-id value becomes the next cursor's starting point, which
                // relies on rows arriving in the cursor's sort order; an empty batch leaves it
                // null.
                lastSeenSortValue = batch.get(batchSize - 1).get(recordSource.getRecordIdSourceFieldName());
            }
            totalNumberOfRowsRead += batchSize;

            final PagingCursor<SingleFieldSort> nextCursor = new PagingCursor<>(cursor.getSort(), lastSeenSortValue);
            return new BatchWithCursor<>(batch, isMoreDataAvailable, nextCursor);
        }
        catch(IOException e) {
            // Example: after two batches of 100 rows, an I/O failure on the third call reports
            // start index 200 along with the client's correlation id.
            String fetchBatchError = String.format(FETCH_BATCH_ERROR, salesforceClient.getCorrelationId(), totalNumberOfRowsRead);
            throw dataIngestionMessage.asRuntimeException(fetchBatchError, e);
        } catch(AuthenticationFailureException e) {
            throw dataIngestionMessage.asRuntimeException(ACCESS_TOKEN_ERROR, e);
        }
    }

    @Override
    public BatchWithCursor<PagingCursor<SingleFieldSort>> readNext(
            PagingCursor<SingleFieldSort> cursor,
            int limit,
            int previewGridLimit
    ) {
        // The grid limit is dropped, and paging behaves exactly as in the two-argument form.
        return readNext(cursor, limit);
    }

    @Override
    public SourceExceptionTranslator getSourceExceptionTranslator() {
        return this.sourceExceptionTranslator;
    }
}
