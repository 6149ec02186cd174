/*
 * Route is an immutable path template, such as /sobjects/{type}/{id}, together with the names of
 * its path and query-string parameters. The builder collects those names, and the constructor
 * copies them into unmodifiable lists, so later builder calls leave a built Route unchanged.
 * RouteUrl reads the template through toString and the name lists to render a concrete URL from
 * supplied values.
 */
package com.torneno.connectedsystems.salesforce.client.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Route describes a template for constructing a {@link RouteUrl}.
 * <p>
 * A route defines the path and parameters that can be formatted into a {@link RouteUrl}.
 */
public final class Route {

    private final String pathString;
    private final List<String> pathParameters;
    private final List<String> queryStringParameters;

    private Route(String pathString, List<String> pathParameters, List<String> queryStringParameters) {
        this.pathString = pathString;
        this.pathParameters = unmodifiableClone(pathParameters);
        this.queryStringParameters = unmodifiableClone(queryStringParameters);
    }

    private List<String> unmodifiableClone(List<String> list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    public RouteUrl.Builder withParameterValue(String name, String value) {
        return RouteUrl.builder(this)
            .withParameterValue(name, value);
    }

    public RouteUrl.Builder withParameterValues(Map<String, Object> parameterValues) {
        return RouteUrl.builder(this)
            .withParameterValues(parameterValues);
    }

    /**
     * The map is wrapped without copying, so later changes the caller makes to it appear in the
     * RouteUrl; RouteUrl.Builder.build takes a copy instead.
     */
    public RouteUrl toRouteUrl(Map<String, Object> parameterValues) {
        return new RouteUrl(this, parameterValues);
    }

    /**
     * Fits routes that declare no parameters; for any other, rendering the RouteUrl throws
     * NullPointerException on the first missing value.
     */
    public RouteUrl withNoParameters() {
        return new RouteUrl(this, new HashMap<>());
    }

    @Override
    public String toString() {
        return this.pathString;
    }

    public List<String> getPathParameters() {
        return this.pathParameters;
    }

    public List<String> getQueryStringParameters() {
        return this.queryStringParameters;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(String path) {
        return builder().withPath(path);
    }

    /**
     * Names are appended in call order and duplicates are kept; each build snapshots the current
     * lists, so one builder can produce several routes.
     */
    public static class Builder {
        private String path;
        private List<String> pathParameters = new ArrayList<>();
        private List<String> qsParameters = new ArrayList<>();

        public Builder withPath(String path) {
            this.path = path;
            return this;
        }

        public Builder withPathParameters(String... parameters) {
            for (int i = 0; i < parameters.length; i++) {
                pathParameters.add(parameters[i]);
            }
            return this;
        }

        public Builder withQueryStringParameters(String... parameters) {
            for (int i = 0; i < parameters.length; i++) {
                qsParameters.add(parameters[i]);
            }
            return this;
        }

        public Route build() {
            return new Route(this.path, this.pathParameters, this.qsParameters);
        }
    }
}
