/*
 * Turns record-level requests into SOQL through SoqlQueryBuilder and runs each one as a single
 * executeSoqlQuery call on the wrapped SalesforceHttpClient. That client's token, correlation id
 * and connection are shared. Metadata calls pass straight through, except that getFields drops
 * compound location and address fields. Closing this client closes the wrapped HTTP client.
 */
package com.torneno.connectedsystems.salesforce.client.impl;

import com.torneno.common.query.LogicalExpression;
import com.torneno.connectedsystems.salesforce.client.SalesforceHttpClient;
import com.torneno.connectedsystems.salesforce.client.SalesforceModernRecordClient;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectMetadata;
import com.torneno.connectedsystems.salesforce.client.entities.soqlQuery.ExecuteSoqlQueryResponse;
import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.torneno.connectedsystems.salesforce.client.soql.SoqlQueryBuilder;
import com.torneno.record.data.query.PagingCursor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SalesforceModernRecordClientImpl implements SalesforceModernRecordClient {
  private final SalesforceHttpClient salesforceHttpClient;

  public SalesforceModernRecordClientImpl(SalesforceHttpClient salesforceHttpClient) {
    this.salesforceHttpClient = salesforceHttpClient;
  }

  @Override
  public ExecuteSoqlQueryResponse getNumRows(String tableName) throws IOException, AuthenticationFailureException {
    // Delegates with a null filter and leaves the handling of that null to buildCountQuery.
    return getNumRows(tableName, null);
  }

  @Override
  public ExecuteSoqlQueryResponse getNumRows(String tableName, LogicalExpression<?> sourceFilter) throws IOException, AuthenticationFailureException {
    return salesforceHttpClient.executeSoqlQuery(SoqlQueryBuilder.buildCountQuery(tableName, sourceFilter));
  }

  @Override
  public List<SObjectField> getFields(String sObjectType) throws AuthenticationFailureException, IOException {
    // Matches the field's type exactly and case-sensitively. For a describe returning Name of type
    // string and BillingAddress of type address, only Name is kept. A field whose type is null is
    // kept, because the set holds no null.
    Set<String> compoundFieldTypes = new HashSet<>(Arrays.asList("location", "address"));
    return salesforceHttpClient.getFields(sObjectType).stream().filter(
            (sObjectField) -> !compoundFieldTypes.contains(sObjectField.getType())
    ).collect(Collectors.toList());
  }

  @Override
  public ExecuteSoqlQueryResponse pagingQuery(
          String sObjectType,
          List<String> fields,
          LogicalExpression<?> sourceFilter,
          PagingCursor.SingleFieldSort sort,
          Object lastSeenSortValue,
          int limit
  ) throws IOException, AuthenticationFailureException {
    // The page position is given as the sort plus the last sort value seen, with limit capping the
    // rows; turning that into SOQL is left to buildPagingQuery.
    return salesforceHttpClient.executeSoqlQuery(
        SoqlQueryBuilder.buildPagingQuery(sObjectType, fields, sourceFilter, sort, lastSeenSortValue, limit)
    );
  }

  @Override
  public ExecuteSoqlQueryResponse previewQuery(
          int limit,
          String sObjectType,
          List<String> fields,
          LogicalExpression<?> sourceFilter
  ) throws IOException, AuthenticationFailureException {
    // The limit comes first in this method's signature but last in the builder call, so the two
    // argument orders differ.
    return salesforceHttpClient.executeSoqlQuery(
        SoqlQueryBuilder.buildPreviewQuery(sObjectType, fields, sourceFilter, limit)
    );
  }

  @Override
  public ExecuteSoqlQueryResponse selectByRowIdsQuery(
          String sObjectType,
          List<String> fields,
          String idSourceFieldName,
          List<String> rowIds,
          LogicalExpression<?> sourceFilter
  ) throws IOException, AuthenticationFailureException {
    // The builder takes the filter before the id field name and row ids, unlike this method's
    // parameter order.
    return salesforceHttpClient.executeSoqlQuery(
        SoqlQueryBuilder.buildIdQuery(sObjectType, fields, sourceFilter, idSourceFieldName, rowIds)
    );
  }

  @Override
  public List<SObjectMetadata> getSObjectMetadata()
          throws AuthenticationFailureException, IOException {
    return salesforceHttpClient.getSObjectMetadata();
  }

  @Override
  public void close() throws Exception {
    // Closes the wrapped HTTP client itself, not only this wrapper.
    this.salesforceHttpClient.close();
  }

  @Override
  public String getCorrelationId() {
    return salesforceHttpClient.getCorrelationId();
  }
}
