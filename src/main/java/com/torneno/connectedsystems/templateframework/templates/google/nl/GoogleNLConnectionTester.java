/*
 * Checks an API key by making one small entity-extraction call through a client from the injected
 * factory. The test passes when that call throws nothing. Each of the four caught exception types
 * becomes an error result carrying only the title of the localized error.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templateframework.templates.google.GoogleTestConnectionErrorFactory;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.function.Function;

/**
 * Test the connection from an API key
 */
public class GoogleNLConnectionTester {
    private final Function<ProxyConfigurationData, GoogleNLClient> googleHttpClientFactory;

    public GoogleNLConnectionTester(Function<ProxyConfigurationData, GoogleNLClient> googleHttpClientFactory) {
        this.googleHttpClientFactory = googleHttpClientFactory;
    }

    public TestConnectionResult testConnection(String apiKey, ExecutionContext executionContext) {
        //To test the connection, we make a minimal entity extraction call on empty plain text
        //and only check whether it succeeds.

        GoogleNLProperties testConnectionProperties = new GoogleNLProperties.Builder()
                .content("")
                .documentType(DocumentType.PLAIN_TEXT.name())
                .extractEntities(true)
                .build();

        // The client is built from the same proxy settings an execution would use.
        ProxyConfigurationData proxyConfigurationData = executionContext.getProxyConfigurationData();

        // Try-with-resources closes the client, and with it the HTTP client, on both success and
        // failure.
        try (GoogleNLClient googleNLClient = googleHttpClientFactory.apply(proxyConfigurationData)) {
            googleNLClient.execute(apiKey, testConnectionProperties); //We care only about the result of this call for the test connection
        } catch (URISyntaxException | HttpException | IOException | MissingFieldsException e) {
            // Errors are localized for the designer, since the result is shown while configuring
            // the connected system.
            GoogleTestConnectionErrorFactory errorFactory = new GoogleNLTestConnectionErrorFactory(executionContext.getDesignerLocale());
            IntegrationError integrationError = errorFactory.getIntegrationError(e);

            // Only the title is kept; the rest of the error detail is dropped from the result.
            return TestConnectionResult.error(integrationError.getTitle());
        }

        // Reached only when execute returned, which for this client means a 200 response with a
        // parseable body.
        return TestConnectionResult.success();
    }
}
