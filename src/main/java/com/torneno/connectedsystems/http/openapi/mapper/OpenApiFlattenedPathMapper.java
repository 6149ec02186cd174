/*
 * Flattens every operation in an OpenAPI model's paths into one dictionary keyed by upper-case
 * HTTP method plus path, for example "GET /pets/{id}". Each entry holds the operation's truncated
 * summary and description, the names of its required header parameters other than content-type and
 * of its required query parameters, and repeats its key, method name and path. The operation count
 * is recorded as a metric only when at least one path exists.
 */
package com.torneno.connectedsystems.http.openapi.mapper;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.http.truncate.DisplayStringTruncater;
import com.torneno.core.expr.portable.Value;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/*
 * [{HTTP_METHOD} {URL}] =>
 *  { 
 *      [summary] => string,
 *      [description] => string,
 *      [headers] => [],
 *      [parameters] => [],
 *      [key] => string,
 *      [httpMethod] => string,
 *      [path] => string
 *  }
 *
 */
public class OpenApiFlattenedPathMapper implements OpenApiMapper {
    private static final String HEADER_IN = "header";
    private static final String QUERY_PARAMETER_IN = "query";
    public static final String NUMBER_OPS_PRODUCT_METRICS_KEY = "connectedSystems.openApi.numberOfOperations";
    private static final String SUMMARY = "summary";
    private static final String DESCRIPTION = "description";
    private static final String KEY = "key";
    private static final String HTTP_METHOD = "httpMethod";
    private static final String PATH = "path";
    private static final String CONTENT_TYPE_HEADER_NAME = "content-type";
    private static final int MAX_OP_SUMMARY_LENGTH = 255;
    private static final int MAX_OP_DESC_LENGTH = 1000;

    @Override
    public Value map(OpenAPI openAPI) {
        final Paths paths = openAPI.getPaths();
        Map<String, Value> flattenedPathMap;
        // Absent or empty paths give an empty dictionary and skip the operation-count metric.
        if (paths == null || paths.keySet().size() <= 0) {
            flattenedPathMap = new TreeMap<>();
        } else {
            flattenedPathMap = mapPaths(paths);
        }
        return OpenApiValueUtils.toValue(flattenedPathMap);
    }

    private Map<String, Value> mapPaths(Paths paths) {
        Map<String, Value> flattenedPathMap = new TreeMap<>();
        int operationsTotal = 0;
        for (Map.Entry<String, PathItem> entry : paths.entrySet()) {
            final PathItem pathItem = entry.getValue();
            final String entryKey = entry.getKey();
            final Map<PathItem.HttpMethod, Operation> httpMethodOperationMap = pathItem.readOperationsMap();
            final Set<PathItem.HttpMethod> httpOperationKeys = httpMethodOperationMap.keySet();
            // Each method present on a path adds one, so a path with GET and POST adds 2.
            operationsTotal += httpOperationKeys.size();
            httpMethodOperationMap.forEach(
                    (httpMethod, operation) -> {
                        // Method POST on path "/pets" gives key "POST /pets"; httpMethod stores
                        // name() without the upper-casing.
                        final String flattenedKey = formatFlattenedKey(httpMethod.name().toUpperCase(), entryKey);
                        final Map<String, Value> operationMap = mapOperation(operation);
                        // Key, method and path are added after mapOperation so they sit beside
                        // summary, description, headers and parameters in the same entry.
                        operationMap.put(KEY, OpenApiValueUtils.toValue(flattenedKey));
                        operationMap.put(HTTP_METHOD, OpenApiValueUtils.toValue(httpMethod.name()));
                        operationMap.put(PATH, OpenApiValueUtils.toValue(entryKey));
                        flattenedPathMap.put(flattenedKey, OpenApiValueUtils.toValue(operationMap));
                    }
            );
        }
        ProductMetricsAggregatedDataCollector.recordData(NUMBER_OPS_PRODUCT_METRICS_KEY, operationsTotal);
        return flattenedPathMap;
    }

    private String formatFlattenedKey(String upperCaseMethodKey, String pathKey) {
        return upperCaseMethodKey + " " + pathKey;
    }

    private Map<String, Value> mapOperation(Operation operation) {
        Map<String, Value> parameterMap = new TreeMap<>();

        // Add required headers and query parameters
        List<String> headersList = new ArrayList<>();
        List<String> queryParameterList = new ArrayList<>();
        final List<Parameter> parameters = operation.getParameters();
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                final String inKey = parameter.getIn();
                // A missing required flag counts as not required, so such parameters are left out.
                boolean isRequired = parameter.getRequired() == null ? false : parameter.getRequired();
                if (isRequired) {
                    if (HEADER_IN.equals(inKey)) {
                        // Content-type is skipped case-insensitively, so a required "Content-Type"
                        // header is dropped; path and cookie parameters are never listed.
                        if (!CONTENT_TYPE_HEADER_NAME.equalsIgnoreCase(parameter.getName())) {
                            headersList.add(parameter.getName());
                        }
                    } else if (QUERY_PARAMETER_IN.equals(inKey)) {
                        queryParameterList.add(parameter.getName());
                    }
                }
            }
        }

        // Add description and summary, truncated to their max lengths
        final String opSummaryFinal =
            DisplayStringTruncater.truncateToMaxLen(fixNull(operation.getSummary()), MAX_OP_SUMMARY_LENGTH);
        final String opDescFinal =
            DisplayStringTruncater.truncateToMaxLen(fixNull(operation.getDescription()), MAX_OP_DESC_LENGTH);

        // Summary is cut to 255 characters and description to 1000 by the truncater.
        parameterMap.put(SUMMARY, OpenApiValueUtils.toValue(opSummaryFinal));
        parameterMap.put(DESCRIPTION, OpenApiValueUtils.toValue(opDescFinal));

        // Both lists keep the order in which parameters are declared.
        parameterMap.put("headers", OpenApiValueUtils.toValueList(headersList));
        parameterMap.put("parameters", OpenApiValueUtils.toValueList(queryParameterList));
        return parameterMap;
    }

    /**
     * Only the literal text "null" becomes a real null before truncation; any other value passes
     * through.
     */
    private String fixNull(String value) {
        String nullString = "null";
        return nullString.equals(value) ? null : value;
    }
}
