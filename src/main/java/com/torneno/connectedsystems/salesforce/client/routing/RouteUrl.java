/*
 * RouteUrl renders a Route template plus parameter values into a relative URI string. toString
 * goes through toUri and createUri to toUriBuilder, which cuts any query part off the template,
 * substitutes each declared path parameter and lets URIBuilder attach each declared query
 * parameter. toString then drops the leading slash when the template had none. Every declared
 * parameter needs a non-null value, or toString on the missing value throws NullPointerException.
 */
package com.torneno.connectedsystems.salesforce.client.routing;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * A RouteUrl is a path derived from a {@link Route} template, filled in with parameter values for the
 * {@link Route}.
 */
public class RouteUrl {
    private final Route route;
    /**
     * Either the caller's own map, when built through Route.toRouteUrl, or an unmodifiable copy,
     * when built through Builder.
     */
    private final Map<String, Object> parameterValues;
    private static final String PATH_SEGMENT_SEPARATOR = "/";

    public RouteUrl(Route route, Map<String, Object> parameterValues) {
        this.route = route;
        this.parameterValues = parameterValues;
    }

    private URI createUri() {
        try {
            return this.toUriBuilder()
                .build();
        } catch (URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only text before the first '?' survives, so a template "query?x=1" yields "query", and query
     * strings come only from declared query parameters.
     */
    private String getRoutePath(Route route) {
        final String routeString = route.toString();
        final int qsDelimiterIndex = routeString.indexOf('?');

        final String routePath;

        if (qsDelimiterIndex > -1) {
            routePath = routeString.substring(0, qsDelimiterIndex);
        } else {
            routePath = routeString;
        }
        return routePath;
    }

    private URIBuilder toUriBuilder() {
        String path = getRoutePath(route);
        // String.replace swaps every occurrence of the placeholder, so with type=Account and
        // id=001 the path /sobjects/{type}/{id} becomes /sobjects/Account/001.
        for (final String pathParamName : route.getPathParameters()) {
            path = path.replace(
                "{" + pathParamName + "}",
                this.parameterValues.get(pathParamName).toString()
            );
        }

        final URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setPath(path);

        // setParameter replaces an earlier value with the same name, so a name declared twice
        // appears once.
        for (final String qsParamName : this.route.getQueryStringParameters()) {
            uriBuilder.setParameter(
                qsParamName,
                this.parameterValues.get(qsParamName).toString()
            );
        }
        return uriBuilder;
    }

    /**
     * Actually create the URI to use for a request
     *
     * @return an Immutable, full slash-delimited relative URI: /<full>/<path>
     */
    private URI toUri() {
        return this.createUri();
    }

    public Route getRoute() {
        return this.route;
    }

    @Override
    public String toString() {
        String uriString = this.toUri()
            .toString();
        // Output follows the template: a template without a leading slash renders without one even
        // if the built URI has it.
        if (!this.route.toString()
            .startsWith(PATH_SEGMENT_SEPARATOR)) {
            return StringUtils.stripStart(uriString, PATH_SEGMENT_SEPARATOR);
        }
        return uriString;
    }

    public static Builder builder(Route route) {
        return new Builder(route);
    }

    public static class Builder {
        private final Route route;
        private Map<String, Object> parameters;

        public Builder(Route route) {
            this.route = route;
            this.parameters = new HashMap<>();
        }

        public Builder withParameterValue(String name, Object value) {
            this.parameters.put(
                name,
                value
            );
            return this;
        }

        public Builder withParameterValues(Map<String, Object> parameters) {
            this.parameters.putAll(parameters);
            return this;
        }

        /**
         * The copy makes the built RouteUrl independent of later calls on this builder.
         */
        public RouteUrl build() {
            return new RouteUrl(this.route, this.unmodifiableClone(this.parameters));
        }

        private Map<String, Object> unmodifiableClone(Map<String, Object> parameters) {
            return Collections.unmodifiableMap(new HashMap<>(parameters));
        }
    }
}
