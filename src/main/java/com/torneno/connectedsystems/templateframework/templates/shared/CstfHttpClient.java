package com.torneno.connectedsystems.templateframework.templates.shared;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Apache HttpClient library we're using for handling http request/responses are quite low level.
 * This class along with {@link com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData} and {@link ProxyConfigToHttpConfigMapper}
 * helps in creating a reusable type that abstracts the API of it's interaction with proxy and the execution of the
 * request.
 * Use this class to fully encapsulate the HttpClient's client to execute requests, and avoid using the HttpClient associated with
 * requests passed to it.
 */
public class CstfHttpClient implements AutoCloseable {

    /**
     * One client is built per instance and reused for every request until close.
     */
    private final CloseableHttpClient httpClient;
    private final ProxyConfigToHttpConfigMapper proxyConfigToHttpConfigMapper;

    /**
     * Creates a new {@link CstfHttpClient} used to execute HTTP requests.
     * 
     * @param proxyConfigurationData - the proxy for the HTTP client to use to execute the request
     */
    public CstfHttpClient(ProxyConfigurationData proxyConfigurationData) {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        proxyConfigToHttpConfigMapper = new ProxyConfigToHttpConfigMapper(proxyConfigurationData);
        CredentialsProvider proxyCredentials = proxyConfigToHttpConfigMapper.getProxyCredentialsProvider();
        // If credentials == null, then the builder does nothing with it
        httpClient = httpClientBuilder.setDefaultCredentialsProvider(proxyCredentials).build();
    }

    /**
     * Sets the appropriate configuration for Proxy settings on the request,
     * then it executes the request with the underlying HttpClient.
     *
     * @param httpUriRequest       - the request to make over HTTP
     * @exception IOException in case of a problem or the connection was aborted
     * @see org.apache.http.client.HttpClient#execute(org.apache.http.client.methods.HttpUriRequest)
     */
    public HttpResponse execute(HttpRequestBase httpUriRequest) throws IOException {
        // Proxy routing is chosen per target host, so the config is set on each request right
        // before it runs. It replaces any config the request already had.
        URI uri = httpUriRequest.getURI();
        RequestConfig requestConfig = proxyConfigToHttpConfigMapper.getRequestConfiguration(uri.getHost());
        httpUriRequest.setConfig(requestConfig);

        return httpClient.execute(httpUriRequest);
    }

    @Override
    public void close() {
        // IOException is wrapped unchecked, so close declares no checked exception to
        // try-with-resources callers.
        try {
            httpClient.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
