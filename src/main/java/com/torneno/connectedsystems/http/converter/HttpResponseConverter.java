/*
 * Turns an HTTP response into the dictionary an integration returns. It always holds a success
 * flag, the result, the error and the connected system. Schema, parse-type, document and
 * size-limit entries are added depending on context flags and results. The body is parsed by the
 * parser the registry picks for the context, then wrapped with status and headers into a response
 * record by the CDT generator. An error passed in takes precedence over one the parser reports,
 * and the final error is also added to the diagnostics.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.converter.bodyparsing.BodyParserRegistry;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.BodyParser;
import com.torneno.connectedsystems.http.converter.bodyparsing.util.TypeConversionUtils;
import com.torneno.connectedsystems.http.execution.DiagnosticBuilder;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.data.NestedChoiceCollection;

import java.util.Optional;

import org.apache.http.HttpResponse;

public class HttpResponseConverter {

  private final BodyParserRegistry bodyParserRegistry;
  private final HttpResponseCdtGenerator httpResponseCdtGenerator;

  public HttpResponseConverter(BodyParserRegistry bodyParserRegistry,
                               HttpResponseCdtGenerator httpResponseCdtGenerator){
    this.bodyParserRegistry = bodyParserRegistry;
    this.httpResponseCdtGenerator = httpResponseCdtGenerator;
  }

  /**
   * Overload for calls with no earlier error; it behaves the same as passing a null HttpErrorInfo.
   */
  public Value<Dictionary> toDictionary(HttpResponseContext httpResponseContext,
                                        HttpResponse httpResponse,
                                        Optional<ConnectedSystem> connectedSystem) {
    return toDictionary(httpResponseContext,
      httpResponse, null, connectedSystem);
  }

  /**
   * Parsing runs first, so the diagnostics receive the error after any parser error has been
   * merged in.
   */
  public Value<Dictionary> toDictionary(HttpResponseContext httpResponseContext,
                                        HttpResponse httpResponse,
                                        HttpErrorInfo httpErrorInfo,
                                        Optional<ConnectedSystem> connectedSystem) {
    DiagnosticBuilder diagnosticBuilder = httpResponseContext.getDiagnosticBuilder();

    ParsedResult parsedResult = toHttpParsedResult(httpResponseContext, httpResponse, httpErrorInfo);

    diagnosticBuilder.addErrorInfoToDiagnostics(parsedResult.getError());

    return toDictionary(parsedResult, connectedSystem, httpResponseContext);
  }

  private Value<Dictionary> toDictionary(ParsedResult result,
                                         Optional<ConnectedSystem> connectedSystem,
                                         HttpResponseContext httpResponseContext) {
    FluentDictionary fluentDictionary = new FluentDictionary();
    // Without a connected system the id is null, and that null is still wrapped as a
    // connected-system value.
    Integer connectedSystemId = connectedSystem.isPresent() ? connectedSystem.get().getId().intValue() : null;
    fluentDictionary
      .put("success", convertToBooleanValue(result.isSuccess()))
      .put("result", result.getBody())
      .put("error", toIntegrationErrorCdt(result.getError()))
      .put("connectedSystem", Type.CONNECTED_SYSTEM.valueOf(connectedSystemId));

    Optional<NestedChoiceCollection> jsonSchema = result.getJsonSchema();
    // currentParseType names the body parse type chosen at runtime, and it is added only inside
    // the integration designer.
    if (httpResponseContext.getDiagnosticBuilder().isInIntegrationDesigner()) {
      fluentDictionary.put("currentParseType", Type.STRING.valueOf(httpResponseContext.getRuntimeBodyParseType().name()));
    }
    // toHttpParsedResult copies schema data only after a successful parse with the buildSchema
    // flag set.
    if (jsonSchema.isPresent()) {
      fluentDictionary.put("jsonSchema", jsonSchema.get().toValue());
      // The flattened schema is written as a list of strings alongside the nested schema.
      Value flattenedJsonSchema = Type.LIST_OF_STRING.valueOf(result.getFlattenedJsonSchema().toArray(new String[0]));
      fluentDictionary.put("flattenedJsonSchema", flattenedJsonSchema);
    }
    if (result.getInferredParseType() != null) {
      fluentDictionary.put("inferredParseType", Type.STRING.valueOf(result.getInferredParseType()));
    }
    if (result.getDiscoveredDocuments() != null) {
      fluentDictionary.put("discoveredDocuments", Type.LIST_OF_DICTIONARY.valueOf(result.getDiscoveredDocuments().toArray(new Dictionary[0])));
    }
    // Report the binary document size limit flag when it is set.
    if (httpResponseContext.getFlag("binaryDoc75MbLimitExceeded") != null) {
      // The entry is added whenever the flag was set at all, whether true or false.
      fluentDictionary.put("binaryDoc75MbLimitExceeded",
        convertToBooleanValue(httpResponseContext.getFlag("binaryDoc75MbLimitExceeded")));
    }
    return fluentDictionary.toValue();
  }

  /**
   * A null response skips parsing and gives a null body along with the given error.
   */
  private ParsedResult toHttpParsedResult(HttpResponseContext httpResponseContext, HttpResponse httpResponse, HttpErrorInfo httpErrorInfo) {
    if (httpResponse == null) {
      return ParsedResult.from(Type.NULL.nullValue(), httpErrorInfo);
    }

    BodyParser parser = bodyParserRegistry.getParser(httpResponseContext);
    ParsedResult parsedResult = parser.parseBody(httpResponseContext, httpResponse, httpErrorInfo);

    // update the locally scoped error info from the parse result
    if (httpErrorInfo == null && parsedResult.getError() != null) {
      // An error passed in by the caller is kept even when the parser also reports one.
      httpErrorInfo = parsedResult.getError();
    }

    Value body = parsedResult.getBody();
    // The parsed body is wrapped into the full response record, so the result carries status,
    // headers and content type as well as the body.
    Value httpResultCdt = httpResponseCdtGenerator.toHttpResponseCdt(httpResponse, body);
    ParsedResult repacked = ParsedResult.from(httpResultCdt, httpErrorInfo);
    // A failed parse returns only the wrapped record and the error, with no schema and no inferred
    // parse type.
    if (!parsedResult.isSuccess()) {
      return repacked;
    }

    // Schema and discovered documents are carried over only when the context's buildSchema flag is
    // set.
    if (httpResponseContext.getFlag("buildSchema")) {
      repacked.setJsonSchema(parsedResult.getJsonSchema().orElse(null));
      repacked.setFlattenedJsonSchema(parsedResult.getFlattenedJsonSchema());
      repacked.setDiscoveredDocuments(parsedResult.getDiscoveredDocuments());
    }

    DiagnosticBuilder diagnosticBuilder = httpResponseContext.getDiagnosticBuilder();
    if (diagnosticBuilder.isInIntegrationDesigner()) {
      // The content type is read back from the built response record. The registry then suggests a
      // parse type from the parser used, that content type and the body.
      String contentType = TypeConversionUtils.getContentTypeFromHttpResult(httpResultCdt);
      String inferredParseType = bodyParserRegistry.suggestParseType(parser, contentType, body);
      repacked.setInferredParseType(inferredParseType);
    }
    return repacked;
  }

  /**
   * No error gives a null value, not an empty error record.
   */
  private Value toIntegrationErrorCdt(HttpErrorInfo httpErrorInfo) {
    if (httpErrorInfo == null) {
      return Type.NULL.nullValue();
    }
    return httpErrorInfo.toIntegrationErrorCdt();
  }

  /**
   * Booleans are stored as the platform's integer constants wrapped in the boolean type.
   */
  private Value convertToBooleanValue(boolean bool) {
    Integer integerValue = bool ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
    return Type.BOOLEAN.valueOf(integerValue);
  }
}
