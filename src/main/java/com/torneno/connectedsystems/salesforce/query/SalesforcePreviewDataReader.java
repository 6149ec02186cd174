/*
 * Fetches a one-shot preview of records of one Salesforce object type, without paging. The
 * configured fields' names and the source filter go to the client's preview query, and the
 * converter turns the response into a Batch using the full field list. The paging-style preview
 * and the total-count call both route through the same method, so each of them runs the same
 * preview query again.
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
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.PreviewSourceDataReader;
import com.torneno.type.cdt.value.SortInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SalesforcePreviewDataReader implements PreviewSourceDataReader {

    private static final Logger LOG = Logger.getLogger(SalesforcePreviewDataReader.class);
    private final SalesforceModernRecordClient salesforceClient;
    private final String sobjectType;

    /**
     * Builder tied to the connected system; here it only shapes the debug log entry on failure,
     * and the exception it builds is never thrown from this class.
     */
    private final DataIngestionMessage.Builder dataIngestionMessage;
    private final List<SObjectField> sObjectFields;
    private final LogicalExpression<?> sourceFilter;
    private final SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter;
    private final SalesforceSourceExceptionTranslator salesforceSourceExceptionTranslator;


    public SalesforcePreviewDataReader(ConnectedSystemData connectedSystemData,
                                       SalesforceModernRecordClient salesforceClient,
                                       String sObjectType,
                                       List<SObjectField> sObjectFields,
                                       LogicalExpression<?> sourceFilter,
                                       SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter,
                                       SalesforceSourceExceptionTranslator salesforceSourceExceptionTranslator)
    {
        this.salesforceClient = salesforceClient;
        this.sobjectType = sObjectType;
        this.dataIngestionMessage = DataIngestionMessage.builder(connectedSystemData);
        this.sObjectFields = sObjectFields;
        this.sourceFilter = sourceFilter;
        this.soqlQueryResponseToBatchConverter = soqlQueryResponseToBatchConverter;
        this.salesforceSourceExceptionTranslator = salesforceSourceExceptionTranslator;
    }
    @Override
    public Batch readPreview(int limit)  {
        // Names are derived from the field list on every call, in list order, so the query selects
        // the same fields the converter is later given.
        List<String> fieldNames = sObjectFields.stream().map(SObjectField::getName).collect(Collectors.toList());
        try {
            ExecuteSoqlQueryResponse response = salesforceClient.previewQuery(limit, sobjectType, fieldNames,
                                                                              sourceFilter);
            return soqlQueryResponseToBatchConverter.convert(response, sObjectFields);
        } catch (Exception e) {
            // Any failure is caught. An authentication failure gets the access-token message and
            // everything else gets the generic query message, but the runtime exception built from
            // it is only logged at debug level, while the translator decides what is actually
            // thrown.
            String errorMessage =
                    e instanceof AuthenticationFailureException ? "Error fetching access token" : "Error querying Salesforce";
            LOG.debug(dataIngestionMessage.asRuntimeException(errorMessage, e).toString());
            throw salesforceSourceExceptionTranslator.translateSourceException(e);
        }
    }

    @Override
    public Batch readPreview(int startIndex, int batchSize, int limit, SortInfo sortInfoList, int previewGridLimit) {
        // Start index, batch size, sort and grid limit are ignored, so every call returns the same
        // rows as readPreview(limit).
        return readPreview(limit);
    }

    @Override
    public int readPreviewTotalCount(int limit) {
        // Counts by running the whole preview and measuring the returned rows, so the total is the
        // size of this preview batch rather than the result of a separate count query.
        Batch rows = readPreview(limit);
        return rows.getRows().size();
    }
}
