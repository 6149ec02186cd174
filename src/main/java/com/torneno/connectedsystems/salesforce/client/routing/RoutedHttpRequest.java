package com.torneno.connectedsystems.salesforce.client.routing;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A RoutedHttpRequest is identified by a structured {@link RouteUrl} that is combined with a provided baseUrl
 * to execute an HTTP request.
 * <p>
 * This approach is used because a Route template can represent many URIs and it is not practical to define
 * a fixed, immutable URI.
 */
public class RoutedHttpRequest extends HttpEntityEnclosingRequestBase {

    private final String method;
    private final URL baseUrl;
    private final RouteUrl routeUrl;
    private static final String PATH_SEGMENT_SEPARATOR = "/";

    public RoutedHttpRequest(String method, URL baseUrl, RouteUrl routeUrl) {
        this.method = method;
        this.baseUrl = baseUrl;
        this.routeUrl = routeUrl;
        // Calls the superclass directly because this class's setURI always throws; the URI is
        // fixed here.
        super.setURI(this.combine(baseUrl, routeUrl));
    }

    private URI combine(URL baseUrl, RouteUrl routeUrl) {
        try {
            final URL formattedBaseUrl = baseUrl.toExternalForm()
                .endsWith(PATH_SEGMENT_SEPARATOR) ? baseUrl
                    : new URL(baseUrl.toExternalForm() + PATH_SEGMENT_SEPARATOR);
            final String formattedRelativePath = routeUrl.toString()
                .startsWith(PATH_SEGMENT_SEPARATOR) ? StringUtils.stripStart(routeUrl.toString(),
                PATH_SEGMENT_SEPARATOR) : routeUrl.toString();
            return new URL(formattedBaseUrl, formattedRelativePath).toURI();
        } catch (MalformedURLException | URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Route getRoute() {
        return this.routeUrl.getRoute();
    }

    public RouteUrl getRouteUrl() {
        return this.routeUrl;
    }

    /**
     * Keeps the URI fixed after construction so it stays consistent with routeUrl.
     */
    @Override
    @Deprecated
    public void setURI(final URI uri) {
        throw new RuntimeException("not supported");
    }

    @Override
    public String getMethod() {
        return this.method;
    }
}
