/*
 * Extracts the distinct absolute base URLs from an OpenAPI model's server list, records their
 * count as a metric, and returns them as a list of strings.
 */
package com.torneno.connectedsystems.http.openapi.mapper;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.portable.Value;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.servers.Server;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OpenApiServerUrlMapper implements OpenApiMapper {
    public static final String HTTPS_SCHEME = "https://";
    public static final String HTTP = "http";
    public static final String NUMBER_BASE_URLS_PRODUCT_METRICS_KEY = "connectedSystems.openApi.numberOfBaseUrls";

    @Override
    public Value map(OpenAPI openAPI) {
        final List<Server> servers = openAPI.getServers();
        final List<String> urls;
        if (servers != null) {
            urls = servers.stream()
                .map(Server::getUrl)
                .filter(url -> !url.startsWith("/")) // Remove servers that are relative urls
                .map(this::prependWithHttps) // Prepend https for valid servers that are missing scheme
                .filter(url -> url.startsWith(HTTP)) // Filter for valid urls only (urls with http and https)
                .distinct()
                .collect(Collectors.toList());
        } else {
            urls = new ArrayList<>();
        }
        int baseUrlsTotal = urls.size();
        ProductMetricsAggregatedDataCollector.recordData(NUMBER_BASE_URLS_PRODUCT_METRICS_KEY, baseUrlsTotal);
        return OpenApiValueUtils.toValueList(urls);
    }

    private String prependWithHttps(String url) {
        try {
            URI uri = new URI(url);
            // A URL that already has a scheme is returned unchanged; one that fails to parse is
            // kept as is and survives only if it already starts with "http".
            if (uri.getScheme() != null) {
                return url;
            }
            return HTTPS_SCHEME + url;
        } catch (URISyntaxException e) {
            // invalid uri - kept as is
            return url;
        }
    }
}
