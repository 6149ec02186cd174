/*
 * A second-pass JSON parser for responses that carry Base64 documents. It accepts a body only if
 * that body was already parsed as JSON_19_3 and the shared suggester finds Base64 content in it.
 * It runs when the response context asks for JSON_WITH_DOCS_19_3. The streaming parse itself comes
 * from the base class; this class supplies the document-aware truncation listener and passes no
 * large-response stream factory. The base class calls that factory only when the toggle is on and
 * the context's parse type is JSON_19_3.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.parsers;

import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonListenerAbstractPublisher;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonListenerFactory;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.DiagnosticsOutputStream;
import com.torneno.connectedsystems.http.converter.bodyparsing.util.DocumentParsingUtil;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.spring.ServiceContextProvider;

import java.util.Optional;

/**
 * Parse a JSON response with documents.
 */
public class JsonBodyDocumentParser extends JsonBodyParserBase {
    public JsonBodyDocumentParser(
        final ServiceContextProvider serviceContextProvider,
        final JsonListenerFactory jsonListenerFactory,
        final FeatureToggles featureToggles
    ) {
        super(serviceContextProvider, jsonListenerFactory, null, featureToggles);
    }

    @Override
    protected JsonListenerAbstractPublisher getTruncationListener(int maxUnconvertedDocumentSize,
                                                                  DiagnosticsOutputStream diagnosticsOutputStream) {
        // Uses the class constant rather than the parameter; the base class passes that same
        // constant in.
        return jsonListenerFactory
                .getStringTruncationListenerForJsonWithDocsParsing(MAX_UNCONVERTED_PAYLOAD_SIZE, diagnosticsOutputStream);
    }

    @Override
    public RuntimeBodyParseType getRuntimeBodyParseType() {
        return RuntimeBodyParseType.JSON_WITH_DOCS_19_3;
    }

    @Override
    public boolean shouldParse(HttpResponseContext httpResponseContext) {
        return RuntimeBodyParseType.JSON_WITH_DOCS_19_3.equals(httpResponseContext.getRuntimeBodyParseType());
    }

    @Override
    public boolean canParse(RuntimeBodyParseType previouslyParsedType, String contentType, Value body) {
        // Only a body that the plain JSON parser has already handled can be a candidate; the
        // Base64 check then makes the final decision.
        if (!RuntimeBodyParseType.JSON_19_3.equals(previouslyParsedType)) {
            return false;
        }
        return SUGGESTER.containsBase64(body);
    }

    @Override
    public Optional<ParsedResult> parseError(HttpErrorInfo httpErrorInfo, HttpResponseContext httpResponseContext) {
        // When the utility says documents should not be attempted, the diagnostic builder is set
        // and a prepared document-parsing error result is returned; otherwise the result is empty.
        if (!DocumentParsingUtil.shouldAttemptToParseDocuments(httpErrorInfo)) {
            setErrorDiagnosticBuilder(httpErrorInfo, httpResponseContext);
            return Optional.of(DocumentParsingUtil.prepareDocumentParsingErrorResponse(
                serviceContextProvider,
                httpErrorInfo
            ));
        }
        return Optional.empty();
    }
}
