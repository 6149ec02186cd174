/*
 * Prepares Apache HttpClient contexts and requests for two authentication modes. The first is
 * basic username/password credentials, optionally sent up front. The second is an API key sent
 * either as a header or as a query parameter. Both static methods create a fresh HttpClientContext
 * and may change the given request in place, so they must run before the request is executed with
 * that context.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.http.apikey.APIConfiguration;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;

public final class HttpContextFactoryByAuth {
    /**
     * Throwing here keeps this holder of static factories from being instantiated, even through
     * reflection.
     */
    private HttpContextFactoryByAuth() {
        throw new UnsupportedOperationException();
    }

    public static HttpClientContext createBasicAuthContextWithUsernamePw(HttpUriRequest httpRequest, String username, String password, boolean isPreemptive) {
        HttpClientContext context = HttpClientContext.create();
        // Credentials are set only when the username is non-empty and the password is non-null; an
        // empty password is accepted. In every other case the returned context has no credentials
        // provider.
        if (!Strings.isNullOrEmpty(username) && (password != null)) {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            URI uri = httpRequest.getURI();
            // The scope is limited to the request's host and port; a URI without an explicit port
            // yields -1, which AuthScope treats as any port.
            credsProvider.setCredentials(new AuthScope(uri.getHost(), uri.getPort()), creds);
            context.setCredentialsProvider(credsProvider);


            if (isPreemptive) {
                try {
                    // Pre-emptive mode computes the UTF-8 Basic Authorization header now and adds
                    // it to the request, so the first request already carries credentials instead
                    // of waiting for a 401 challenge.
                    httpRequest.addHeader(new BasicScheme(StandardCharsets.UTF_8).authenticate(creds, httpRequest, context));
                } catch (AuthenticationException e) {
                    throw new RuntimeException("Failed to authenticate", e);
                }
            }
        }
        return context;
    }

    public static HttpClientContext createContextWithAPIAuth(HttpRequestBase httpRequest, APIConfiguration apiConfiguration) {
        HttpClientContext context = HttpClientContext.create();
        // The key name is required for both header and query placement; the key value is not
        // checked.
        if (Strings.isNullOrEmpty(apiConfiguration.getApiKeyName())) {
            throw new RuntimeException("API Key Name must not be null or empty");
        }
        if (apiConfiguration.isSendAsHeader()) {
            Header header = new BasicHeader(apiConfiguration.getApiKeyName(), apiConfiguration.getApiKeyValue());
            httpRequest.addHeader(header);
        } else {
            // Appends the key to the query of the existing URI, keeping any parameters already
            // present, and rewrites the request's URI; the returned context itself stays empty.
            URIBuilder uriBuilder = new URIBuilder(httpRequest.getURI());
            uriBuilder.addParameter(apiConfiguration.getApiKeyName(), apiConfiguration.getApiKeyValue());
            try {
                httpRequest.setURI(uriBuilder.build());
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return context;
    }
}
