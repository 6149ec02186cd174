package com.torneno.connectedsystems.salesforce.client;

import com.torneno.connectedsystems.salesforce.SalesforceConfiguration;
import com.torneno.connectedsystems.salesforce.client.impl.SalesforceHttpClientImpl;
import com.torneno.connectedsystems.salesforce.client.impl.SalesforceModernRecordClientImpl;
import com.torneno.connectedsystems.salesforce.client.metrics.MetricsLoggingHttpClientDecorator;
import com.torneno.connectedsystems.salesforce.client.metrics.SalesforceClientMetricsLogger;
import com.torneno.record.salesforce.SalesforceProxyHttpClientBuilder;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Each create call builds a new record client on top of a metrics-wrapped HTTP client, so request
 * metrics are logged for every client this factory hands out.
 */
public class SalesforceClientFactory {

    private SalesforceClientMetricsLogger salesforceClientMetricsLogger;
    private SalesforceProxyHttpClientBuilder proxyHttpClientBuilder;
    private SalesforceHttpResponseErrorHandlerFactory salesforceHttpResponseErrorHandlerFactory;

    public SalesforceClientFactory(SalesforceClientMetricsLogger salesforceClientMetricsLogger,
                                   SalesforceProxyHttpClientBuilder proxyHttpClientBuilder,
                                   SalesforceHttpResponseErrorHandlerFactory salesforceHttpResponseErrorHandlerFactory) {
        this.salesforceClientMetricsLogger = salesforceClientMetricsLogger;
        this.proxyHttpClientBuilder = proxyHttpClientBuilder;
        this.salesforceHttpResponseErrorHandlerFactory = salesforceHttpResponseErrorHandlerFactory;
    }

    public SalesforceModernRecordClient create(SalesforceConfiguration salesforceConfiguration, String correlationId) {
        // Needs a non-null builder; the Spring config may pass null when no builder bean exists,
        // and this line then throws NullPointerException.
        CloseableHttpClient httpClient = decorateHttpClient(this.proxyHttpClientBuilder.build());
        SalesforceHttpClient salesforceHttpClient = new SalesforceHttpClientImpl(
                salesforceConfiguration,
                httpClient,
                correlationId,
                salesforceHttpResponseErrorHandlerFactory);

        return new SalesforceModernRecordClientImpl(salesforceHttpClient);
    }

    private MetricsLoggingHttpClientDecorator decorateHttpClient(CloseableHttpClient httpClient) {
        return new MetricsLoggingHttpClientDecorator(httpClient, salesforceClientMetricsLogger);
    }
}
