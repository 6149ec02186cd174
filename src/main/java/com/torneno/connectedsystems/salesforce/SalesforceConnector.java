/*
 * Exposes a Salesforce org as a source system: its queryable objects become tables, their fields
 * become columns with suggested Talsatra types, and rows can be counted with an optional filter.
 * Each query method wraps its client call in runClientRequest. Any exception from the client or
 * from the stream mapping is logged at debug level and rethrown as whatever the shared static
 * translator produces.
 */
package com.torneno.connectedsystems.salesforce;

import com.torneno.common.query.LogicalExpression;
import com.torneno.connectedsystems.salesforce.client.SalesforceModernRecordClient;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectMetadata;
import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.torneno.connectedsystems.salesforce.converters.SalesforceDataTypeToTalsatraTypeConverter;
import com.torneno.connectedsystems.salesforce.converters.SalesforceSourceExceptionTranslator;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.schema.SourceTable;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SalesforceConnector implements SourceSystemConnector<SourceTable, SourceField> {
    private final SalesforceModernRecordClient client;
    private SalesforceDataTypeToTalsatraTypeConverter typeConverter;
    /**
     * Static, so one translator instance is shared by every connector.
     */
    private static SalesforceSourceExceptionTranslator salesforceSourceExceptionTranslator = new SalesforceSourceExceptionTranslator();
    private final static Logger LOG = Logger.getLogger(SalesforceConnector.class);

    public SalesforceConnector(SalesforceModernRecordClient salesforceClient, SalesforceDataTypeToTalsatraTypeConverter salesforceDataTypeToTalsatraTypeConverter) {
        this.client = salesforceClient;
        this.typeConverter = salesforceDataTypeToTalsatraTypeConverter;
    }
    @Override
    public List<SourceTable> getTables() {
        return runClientRequest(() -> {
            List<SObjectMetadata> sObjectMetadata = client.getSObjectMetadata();
            // Metadata entries whose isQueryable is false are left out; each remaining entry
            // becomes a SourceTable built from its name and label.
            return sObjectMetadata.stream()
                                .filter(SObjectMetadata::isQueryable)
                                .map(metadata -> new SourceTable(metadata.getName(), metadata.getLabel()))
                                .collect(Collectors.toList());
        });
    }

    @Override
    public List<SourceField> getFields(String sObjectType) {
        return runClientRequest(() -> {
            List<SObjectField> fields = client.getFields(sObjectType);
            return fields.stream()
                            .map(field -> {
                                // Each field gets one recommended type id plus the list of type
                                // ids it may also map to, both taken from the type converter.
                                Long recommendedTalsatraTypeId = typeConverter.getRecommendedTalsatraType(field);
                                List<Long> interchangeableTypeIds = typeConverter.getInterchangeableTalsatraTypes(field);
                                // Only the field named exactly Id (case-sensitive) is the primary
                                // key, and it is always unique: Id with isUnique false still gets
                                // unique true, while AccountId is unique only if the client says
                                // so.
                                boolean isPrimaryKey = "Id".equals(field.getName());
                                boolean isUnique = isPrimaryKey || field.isUnique();
                                return new SourceField(field.getName(), field.getType(), isPrimaryKey, isUnique, interchangeableTypeIds, recommendedTalsatraTypeId);
                            })
                            .collect(Collectors.toList());
        });
    }

    /**
     * @param tableName to query
     * @return the number of rows that exist in the table.
     */
    @Override
    public int getNumRows(String tableName) {
        return getNumRows(tableName, null);
    }

    @Override
    public int getNumRows(String tableName, LogicalExpression<?> filter) {
        // Only the total size from the client's response is returned, and failures of the count
        // query are translated like any other client error.
        return runClientRequest(() -> client.getNumRows(tableName, filter).getTotalSize());
    }


    /**
     * Runs any call to the Salesforce client and translates any exception thrown as a result of doing so.
     * @param callable the salesforce client call to run
     * @param <T> the type that is returned after the callable runs
     * @return the item that is returned from the callable if there are no errors
     */
    private <T> T runClientRequest(ClientCallable<T> callable) {
        // Catching Exception rather than only the two checked types also sends runtime failures,
        // such as one thrown by the type converter inside a stream, through the translator.
        try {
            return callable.call();
        } catch (Exception e) {
            // The message and stack trace are logged only at debug level; above that level the
            // failure shows only through the translated exception.
            LOG.debug(String.format("Encountered error while calling Salesforce: %s", e.getMessage()));
            LOG.debug("Salesforce call stack trace", e);
            throw salesforceSourceExceptionTranslator.translateSourceException(e);
        }
    }

    /**
     * This interface lets lambdas passed to runClientRequest throw AuthenticationFailureException
     * or IOException, which java.util.function.Supplier does not allow.
     */
    private interface ClientCallable<T> {
        T call() throws AuthenticationFailureException, IOException;
    }

}
