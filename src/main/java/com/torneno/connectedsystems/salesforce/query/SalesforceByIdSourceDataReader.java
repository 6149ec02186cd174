/*
 * Fetches specific rows of one Salesforce object by their ids. It requests every source field
 * configured on the record source and applies the record source's evaluated filter. It runs the
 * select through the Salesforce client and converts the SOQL response into a Batch, using the
 * field name to type map supplied by the factory. The Salesforce exception translator is handed to
 * the ExceptionHandlingByIdSourceDataReader base class.
 */
package com.torneno.connectedsystems.salesforce.query;

import com.torneno.common.query.LogicalExpression;
import com.torneno.connectedsystems.salesforce.client.SalesforceModernRecordClient;
import com.torneno.connectedsystems.salesforce.client.entities.soqlQuery.ExecuteSoqlQueryResponse;
import com.torneno.connectedsystems.salesforce.converters.SalesforceSourceExceptionTranslator;
import com.torneno.connectedsystems.salesforce.converters.SoqlQueryResponseToBatchConverter;
import com.torneno.core.expr.Expression;
import com.torneno.record.data.query.Batch;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.systemconnector.shared.ExceptionHandlingByIdSourceDataReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SalesforceByIdSourceDataReader extends ExceptionHandlingByIdSourceDataReader {
    private final SalesforceModernRecordClient salesforceModernRecordClient;
    private final ReadOnlyRecordSource recordSource;
    private final String tableName;
    private final SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter;
    private final SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;
    private final Map<String, String> fieldNameAndTypeMap;

    public SalesforceByIdSourceDataReader(
        SalesforceModernRecordClient salesforceModernRecordClient,
        SoqlQueryResponseToBatchConverter soqlQueryResponseToBatchConverter,
        SalesforceSourceExceptionTranslator salesforceSourceExceptionTranslator,
        SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
        String tableName,
        ReadOnlyRecordSource recordSource,
            Map<String, String> fieldNameAndTypeMap) {
        super(salesforceSourceExceptionTranslator);
        this.salesforceModernRecordClient = salesforceModernRecordClient;
        this.soqlQueryResponseToBatchConverter = soqlQueryResponseToBatchConverter;
        this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
        this.tableName = tableName;
        this.recordSource = recordSource;
        this.fieldNameAndTypeMap = fieldNameAndTypeMap;
    }

    @Override
    public Batch readInnerAllColumns(Set<Object> rowIds) throws Exception {
        // Column order follows the order of the record source's fields.
        List<String> fields = recordSource.getSourceFieldsReadOnly().stream()
                .map(ReadOnlyRecordSourceField::getSourceFieldName)
                .collect(Collectors.toList());

        List<String> idList = new ArrayList<>();
        // Each id is cast to String, so any non-String id throws ClassCastException before a query
        // is sent.
        for (Object id : rowIds) {
            idList.add((String) id);
        }
        // An empty evaluation result is passed on as a null filter.
        LogicalExpression<?> sourceFilter = syncFilterExpressionEvaluator.evaluateSourceFilter(Expression.of(recordSource.getSourceFilterExpr(),
                recordSource.getExpressionTransformationState())).orElse(null);
        // The id column named in the query comes from the record source, not from the object's
        // metadata.
        ExecuteSoqlQueryResponse response = salesforceModernRecordClient.selectByRowIdsQuery(tableName,
                fields, recordSource.getRecordIdSourceFieldName(), idList, sourceFilter);
        // The field-to-type map built by the factory is handed to the converter along with the
        // response.
        return soqlQueryResponseToBatchConverter.convert(response, fieldNameAndTypeMap);
    }
}
