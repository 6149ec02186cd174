package com.torneno.connectedsystems.salesforce.client;

import com.torneno.common.query.LogicalExpression;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectMetadata;
import com.torneno.connectedsystems.salesforce.client.entities.soqlQuery.ExecuteSoqlQueryResponse;
import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.torneno.record.data.query.PagingCursor;

import java.io.IOException;
import java.util.List;

/**
 * Record-level operations. Every method returns the raw query response, so callers read counts and
 * rows from it. Instances from SalesforceClientFactory wrap a SalesforceHttpClient and are
 * AutoCloseable, so close them when done. pagingQuery can page forwards or backwards: the sort
 * direction and cursorValue set where the page starts, and at most pageSize records come back.
 */
public interface SalesforceModernRecordClient extends AutoCloseable {

    /**
     * @param sObjectName An SObject type from which to get the number of rows
     *
     * @return response containing the total number of rows
     */
    ExecuteSoqlQueryResponse getNumRows(String sObjectName) throws IOException, AuthenticationFailureException;

    /**
     * @param sObjectName An SObject type from which to get the number of rows
     * @param filter The filter to restrict the result count
     *
     * @return response containing the total number of rows
     */
    ExecuteSoqlQueryResponse getNumRows(
            String sObjectName,
            LogicalExpression<?> filter
    ) throws IOException, AuthenticationFailureException;

    /**
     * @param sObjectName An SObject type from which to get returnedFieldNames
     *
     * @return List of Fields present on the SObject Type.
     */
    List<SObjectField> getFields(String sObjectName) throws AuthenticationFailureException, IOException;

    /**
     * @return First pageSize records that come before or after a cursor.
     * Cursor is defined by sort and cursorValue params, so this method can get a page of records forwards or backwards.
     */
    ExecuteSoqlQueryResponse pagingQuery(
            String sObjectName,
            List<String> fields,
            LogicalExpression<?> talsatraFilter,
            PagingCursor.SingleFieldSort sort,
            Object cursorValue,
            int pageSize
    ) throws IOException, AuthenticationFailureException;

    /**
     * @param limit The maximum number of rows to return
     * @param sObjectName An SObject type from which to get value(s)
     * @param fields A list of fields to preview
     * @param filter The filter to restrict the result set
     *
     * @return response containing the sample of data
     */
    ExecuteSoqlQueryResponse previewQuery(
            int limit,
            String sObjectName,
            List<String> fields,
            LogicalExpression<?> filter
    ) throws IOException, AuthenticationFailureException;

    /**
     * Fetch records by IDs.
     *
     * @param sObjectName An SObject type from which to get value(s)
     * @param fields Specific fields to be returned
     * @param identifierFieldName Record Identity Field name
     * @param identifierFieldValues Identity field values of the records to fetch
     * @param filter The filter to restrict the result set
     * @return response containing the results
     */
    ExecuteSoqlQueryResponse selectByRowIdsQuery(
            String sObjectName,
            List<String> fields,
            String identifierFieldName,
            List<String> identifierFieldValues,
            LogicalExpression<?> filter)
            throws IOException, AuthenticationFailureException;

    /**
     * @return the list of available Metadata SObjects in salesforce.
     */
    List<SObjectMetadata> getSObjectMetadata() throws AuthenticationFailureException, IOException;

    /**
     * Get the associate Salesforce correlationId for this client
     * @return correlationId
     */
    String getCorrelationId();
}
