/*
 * Turns an uploaded OpenAPI document into reduced dictionary values. Each public entry point
 * parses the document from its read-only file path with reference resolution on, then hands the
 * parsed model to mappers: one builds a map holding server URLs and supported security schemes,
 * the other a map holding the flattened operations. No parsed model is kept between calls, so
 * every call parses the file again. The parser, options and mappers are created once per instance
 * and reused by both entry points.
 */
package com.torneno.connectedsystems.http.openapi;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.http.openapi.mapper.OpenApiAuthenticationMapper;
import com.torneno.connectedsystems.http.openapi.mapper.OpenApiFlattenedPathMapper;
import com.torneno.connectedsystems.http.openapi.mapper.OpenApiServerUrlMapper;
import com.torneno.connectedsystems.http.openapi.mapper.OpenApiValueUtils;
import com.torneno.connectedsystems.http.openapi.parser.OpenApiParserAggregate;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.TalsatraStorageException;
import com.torneno.suiteapi.knowledge.Document;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class OpenApiTalsatraDocumentParser {
    static final String SERVERS_KEY = "servers";
    static final String SECURITY_SCHEMES_KEY = "securitySchemes";
    static final String PATHS_KEY = "paths";

    // For product metrics
    public static final String FILE_SIZE_PRODUCT_METRICS_KEY = "connectedSystems.openApi.fileSizeBytes";

    private final OpenApiParserAggregate parser = new OpenApiParserAggregate();
    private final ParseOptions options = new ParseOptions();
    private final OpenApiAuthenticationMapper authenticationMapper;
    private final OpenApiFlattenedPathMapper pathMapper;
    private final OpenApiServerUrlMapper urlMapper;

    public OpenApiTalsatraDocumentParser() {
        // Set once here so every later readLocation call resolves references; the same
        // ParseOptions object serves both entry points.
        options.setResolve(true);
        authenticationMapper = new OpenApiAuthenticationMapper();
        pathMapper = new OpenApiFlattenedPathMapper();
        urlMapper = new OpenApiServerUrlMapper();
    }

    /**
     * Creates a map of the servers and security schemes of the document,
     * a reduced version of the raw OpenAPI doc.
     *
     * @param document the OpenAPI document
     */
    public Value<ImmutableDictionary> createCSApiDefMap(Document document) {
        // Only this entry point records the size metric, and it does so before parsing, so the
        // size is counted even when parsing then throws.
        ProductMetricsAggregatedDataCollector.recordData(FILE_SIZE_PRODUCT_METRICS_KEY, document.getBytes().intValue());
        final OpenAPI openAPI = parseAsOpenAPIObject(document);
        final Map<String, Value> reducedMap = createFlattenedServersAndAuthMap(openAPI);
        return OpenApiValueUtils.toValue(reducedMap);
    }

    /**
     * Creates a map of the flattened paths (operations) of the document.
     *
     * @param document the OpenAPI document
     */
    public Value<ImmutableDictionary> createIntApiDefMap(Document document) {
        final OpenAPI openAPI =  parseAsOpenAPIObject(document);
        final Map<String, Value> reducedMap = createFlattenedPathMap(openAPI);
        return OpenApiValueUtils.toValue(reducedMap);
    }

    private OpenAPI parseAsOpenAPIObject(Document document) {
        String location;
        try {
            // The parser reads from a location, so the document is opened as a read-only file and
            // its absolute path passed on; a storage failure is rethrown as an unchecked
            // exception.
            location = document.accessAsReadOnlyFile().getAbsolutePath();
        } catch (TalsatraStorageException e) {
            throw new RuntimeException(e);
        }
        SwaggerParseResult result = parser.readLocation(location, null, options);
        final List<String> messages = result.getMessages();
        final OpenAPI openAPI = result.getOpenAPI();
        // A model returned together with warning messages is accepted and the messages are
        // dropped; only messages with no model abort.
        if (this.isParsingResultInvalid(messages, openAPI)) {
            throw new RuntimeException(messages.toString());
        }
        return openAPI;
    }

    private boolean isParsingResultInvalid(List<String> messages, OpenAPI openAPI) {
        // All three conditions must hold, so null or empty messages give false even when openAPI
        // is null, and two messages alongside a non-null model also give false.
        return messages != null && messages.size() > 0 && openAPI == null;
    }

    private Map<String, Value> createFlattenedServersAndAuthMap(OpenAPI openAPI) {
        // TreeMap orders the two keys alphabetically, "securitySchemes" before "servers".
        Map<String, Value> prunedMap = new TreeMap<>();
        final Value urls = urlMapper.map(openAPI);
        prunedMap.put(SERVERS_KEY, urls);
        final Value securitySchemeValueMap = authenticationMapper.map(openAPI);
        prunedMap.put(SECURITY_SCHEMES_KEY, securitySchemeValueMap);
        return prunedMap;
    }

    private Map<String, Value> createFlattenedPathMap(OpenAPI openAPI) {
        Map<String, Value> prunedMap = new TreeMap<>();
        final Value flattenedPathMap = pathMapper.map(openAPI);
        prunedMap.put(PATHS_KEY, flattenedPathMap);
        return prunedMap;
    }
}
