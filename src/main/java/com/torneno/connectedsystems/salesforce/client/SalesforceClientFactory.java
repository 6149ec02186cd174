/*
 * Builds a record client for one configuration and correlation id. Each create call gets a fresh
 * HTTP client, from the injected proxy builder or a default one, and wraps it so its requests go
 * through the shared metrics logger. It then layers the Salesforce HTTP client, which also takes
 * the error handler factory, and the record client on top. The three collaborators are set once in
 * the constructor and shared by every client created.
 */
package com.torneno.connectedsystems.salesforce.client;

import com.torneno.connectedsystems.salesforce.SalesforceConfiguration;
import com.torneno.connectedsystems.salesforce.client.impl.SalesforceHttpClientImpl;
import com.torneno.connectedsystems.salesforce.client.impl.SalesforceModernRecordClientImpl;
import com.torneno.connectedsystems.salesforce.client.metrics.MetricsLoggingHttpClientDecorator;
import com.torneno.connectedsystems.salesforce.client.metrics.SalesforceClientMetricsLogger;
import com.torneno.record.salesforce.SalesforceProxyHttpClientBuilder;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Each create call builds a new record client on top of a metrics-wrapped HTTP client, so request
 * metrics are logged for every client this factory hands out.
 */
public class SalesforceClientFactory {

    private SalesforceClientMetricsLogger salesforceClientMetricsLogger;
    private SalesforceProxyHttpClientBuilder proxyHttpClientBuilder;
    private SalesforceHttpResponseErrorHandlerFactory salesforceHttpResponseErrorHandlerFactory;

    /**
     * Arguments are stored without checks, and only a null proxy builder is handled later, in
     * create.
     */
    public SalesforceClientFactory(SalesforceClientMetricsLogger salesforceClientMetricsLogger,
                                   SalesforceProxyHttpClientBuilder proxyHttpClientBuilder,
                                   SalesforceHttpResponseErrorHandlerFactory salesforceHttpResponseErrorHandlerFactory) {
        this.salesforceClientMetricsLogger = salesforceClientMetricsLogger;
        this.proxyHttpClientBuilder = proxyHttpClientBuilder;
        this.salesforceHttpResponseErrorHandlerFactory = salesforceHttpResponseErrorHandlerFactory;
    }

    public SalesforceModernRecordClient create(SalesforceConfiguration salesforceConfiguration, String correlationId) {
        // The Spring config may pass null when no builder bean exists; a default HTTP client
        // is used in that case.
        CloseableHttpClient httpClient = decorateHttpClient(this.proxyHttpClientBuilder != null
                ? this.proxyHttpClientBuilder.build()
                : HttpClients.createDefault());
        // The correlation id belongs to this one client, while the error handler factory is shared
        // by all of them.
        SalesforceHttpClient salesforceHttpClient = new SalesforceHttpClientImpl(
                salesforceConfiguration,
                httpClient,
                correlationId,
                salesforceHttpResponseErrorHandlerFactory);

        return new SalesforceModernRecordClientImpl(salesforceHttpClient);
    }

    /**
     * The decorator is used wherever a CloseableHttpClient is expected, so callers get metrics
     * logging without knowing about the wrapper.
     */
    private MetricsLoggingHttpClientDecorator decorateHttpClient(CloseableHttpClient httpClient) {
        return new MetricsLoggingHttpClientDecorator(httpClient, salesforceClientMetricsLogger);
    }
}
