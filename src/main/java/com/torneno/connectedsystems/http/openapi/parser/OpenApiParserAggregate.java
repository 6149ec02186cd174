/*
 * Parses an OpenAPI or Swagger document at a location, trying the OpenAPI 3 parser before
 * SwaggerConverterDecorator. When neither yields a model, it records a product-metrics event and
 * then throws.
 */
package com.torneno.connectedsystems.http.openapi.parser;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.google.common.collect.ImmutableList;

import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.extensions.SwaggerParserExtension;
import io.swagger.v3.parser.core.models.AuthorizationValue;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.List;

/**
 * Tries each OpenApi/Swagger parser in turn and returns the first result that yields an OpenAPI model
 */
public class OpenApiParserAggregate {

  public static final String UNPARSEABLE_PRODUCT_METRICS_KEY = "connectedSystems.openApi.couldNotParseFile";
  public static final String RUNTIME_PARSER_ERROR_MESSAGE = "Neither parser worked";

  public OpenApiParserAggregate() {
  }

  /* Aggregates the different parsers */
  public SwaggerParseResult readLocation(String url,
      List<AuthorizationValue> auth,
      ParseOptions options) {

    // The order matters: a document the OpenAPI 3 parser accepts never reaches the Swagger 2
    // converter. A fresh list of parsers is built on every call.
    List<SwaggerParserExtension> extensions = ImmutableList.of(
        new OpenAPIV3Parser(),
        new SwaggerConverterDecorator());

    for (SwaggerParserExtension extension : extensions) {
      SwaggerParseResult output = extension.readLocation(url, auth, options);

      // A non-null result with no model does not end the loop, so its messages are discarded.
      if (output != null && output.getOpenAPI() != null) {
        return output;
      }
    }

    // Reached only when every parser gave null or no model. The metric is recorded before the
    // throw so that each failure is counted.
    ProductMetricsAggregatedDataCollector.recordData(
        OpenApiParserAggregate.UNPARSEABLE_PRODUCT_METRICS_KEY);
    throw new RuntimeException(RUNTIME_PARSER_ERROR_MESSAGE);
  }
}
