/*
 * Base for clients that wrap another HttpClient. Execution, closing, parameters and the connection
 * manager all go to the wrapped client, so a subclass only overrides what it changes. Closing the
 * decorator also closes the wrapped client.
 */
package com.torneno.connectedsystems.salesforce.client;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HTTP client that hands every call to the client it wraps. Subclasses override the calls they
 * add behaviour to.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractHttpClientDecorator extends CloseableHttpClient {
    /**
     * Owned by the decorator: close passes straight through to it.
     */
    protected final CloseableHttpClient httpClient;

    protected AbstractHttpClientDecorator(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        // Every execute overload of CloseableHttpClient funnels into doExecute, so overriding this
        // one method is enough to intercept every request.
        return httpClient.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }

    @Override
    public HttpParams getParams() {
        return httpClient.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return httpClient.getConnectionManager();
    }
}
