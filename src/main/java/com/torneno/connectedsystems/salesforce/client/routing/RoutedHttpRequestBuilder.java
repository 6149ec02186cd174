/*
 * Collects the parts of one request: method, route, route parameter values, headers, an
 * authentication flag and an optional JSON body. Subclasses supply a Config giving the base URL,
 * bearer token and ObjectMapper. build renders the route with the collected values and resolves it
 * against the base URL. It then adds Content-Type and body, then the custom headers, and adds an
 * Authorization header last when authentication is on. A route must be set before build, or it
 * throws NullPointerException.
 */
package com.torneno.connectedsystems.salesforce.client.routing;

import com.torneno.connectedsystems.salesforce.client.exceptions.AuthenticationFailureException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Builder for processing and building a RoutedHttpRequest. This Builder is responsible for
 * the necessary authentication or authorization headers and parameters.
 */
public abstract class RoutedHttpRequestBuilder {

    private String method;
    private Route route;
    /**
     * Guava's ImmutableMap.Builder rejects null keys and values at put, and throws
     * IllegalArgumentException at build when a key was put twice.
     */
    private ImmutableMap.Builder<String, String> headers;
    private ImmutableMap.Builder<String, Object> parameters;
    private boolean authenticated;
    private HttpEntity entity;
    /**
     * This initializer runs inside this class's constructor, before the subclass constructor body,
     * so getConfiguration must not rely on subclass fields set there; the Config is fetched once
     * per builder, while the token is read on each build.
     */
    private final Config config = this.getConfiguration();

    public RoutedHttpRequest build() throws AuthenticationFailureException {
        final RouteUrl routeUrl = route.toRouteUrl(this.parameters.build());
        final RoutedHttpRequest request = new RoutedHttpRequest(this.method, this.config.getBaseUrl(), routeUrl);
        // The entity's own type, such as application/json; charset=UTF-8 from withJsonEntity,
        // becomes the header; addHeader appends, so a Content-Type also passed to withHeader gives
        // two headers.
        if (entity != null) {
            request.addHeader("Content-Type", entity.getContentType()
                .getValue());
            request.setEntity(this.entity);
        }
        headers.build()
            .forEach(request::addHeader);
        // getBearerToken may throw AuthenticationFailureException, which leaves build without
        // returning a request.
        if (authenticated) {
            request.addHeader("Authorization", "Bearer " + this.config.getBearerToken());
        }
        return request;
    }

    protected RoutedHttpRequestBuilder() {
        parameters = new ImmutableMap.Builder<>();
        headers = new ImmutableMap.Builder<>();
    }

    public RoutedHttpRequestBuilder get() {
        return withMethod("GET");
    }

    public RoutedHttpRequestBuilder post() {
        return withMethod("POST");
    }

    protected abstract Config getConfiguration();

    public RoutedHttpRequestBuilder withHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public RoutedHttpRequestBuilder withMethod(String method) {
        this.method = method;
        return this;
    }

    public RoutedHttpRequestBuilder withRoute(Route route) {
        this.route = route;
        return this;
    }

    public RoutedHttpRequestBuilder withRouteParameterValues(Map<String, ?> parameters) {
        this.parameters.putAll(parameters);
        return this;
    }

    public RoutedHttpRequestBuilder withRouteParameterValue(String key, Object value) {
        this.parameters.put(
            key,
            value
        );
        return this;
    }

    public RoutedHttpRequestBuilder authenticated(boolean authenticated) {
        this.authenticated = authenticated;
        return this;
    }

    public RoutedHttpRequestBuilder authenticated() {
        return this.authenticated(true);
    }

    public RoutedHttpRequestBuilder unauthenticated() {
        return this.authenticated(false);
    }

    /**
     * The model is serialized now, so changes to it after this call do not reach the body; a
     * JsonProcessingException is rethrown as RuntimeException.
     */
    public RoutedHttpRequestBuilder withJsonEntity(Object model) {
        this.entity = this.createJsonEntity(model);
        return this;
    }

    private HttpEntity createJsonEntity(Object model) {
        try {
            String content = this.config.getObjectMapper()
                .writeValueAsString(model);
            StringEntity entity = new StringEntity(content, ContentType.APPLICATION_JSON);
            return entity;
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public interface Config {
        String getBearerToken() throws AuthenticationFailureException;

        ObjectMapper getObjectMapper();

        URL getBaseUrl();
    }
}
