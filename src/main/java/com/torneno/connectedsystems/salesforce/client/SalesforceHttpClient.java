package com.torneno.connectedsystems.salesforce.client;

import com.torneno.connectedsystems.salesforce.client.entities.SObjectField;
import com.torneno.connectedsystems.salesforce.client.entities.SObjectMetadata;
import com.torneno.connectedsystems.salesforce.client.entities.soqlQuery.ExecuteSoqlQueryResponse;
import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;

import java.io.IOException;
import java.util.List;

/**
 * Low-level client. It is AutoCloseable, so callers should close it, for example with
 * try-with-resources. Each instance carries the correlationId it was built with.
 */
public interface SalesforceHttpClient extends AutoCloseable {
    /**
     * @param sObjectName An SObject type from which to get returnedFieldNames
     *
     * @return List of Fields present on the SObject Type.
     */
    List<SObjectField> getFields(String sObjectName) throws AuthenticationFailureException, IOException;

    /**
     * Execute any SOQL query.
     *
     * @return the query response
     */
    ExecuteSoqlQueryResponse executeSoqlQuery(final String query) throws IOException, AuthenticationFailureException;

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
