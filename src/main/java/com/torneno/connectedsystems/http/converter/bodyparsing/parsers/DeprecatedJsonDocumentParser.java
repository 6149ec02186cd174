/*
 * A JSON_WITH_DOCS variant of JsonBodyParserBase. shouldParse selects it when the runtime type is
 * JSON_WITH_DOCS. canParse suggests it only when the previous parse was JSON and SUGGESTER finds
 * base64 content in the body. It overrides the base class hooks to skip date conversion, flatten
 * lists and use a fixed truncation size for the diagnostics listener. Its parseError
 * short-circuits error responses the same way the binary parser does.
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

@Deprecated
public class DeprecatedJsonDocumentParser extends JsonBodyParserBase {

    public DeprecatedJsonDocumentParser(
            ServiceContextProvider serviceContextProvider,
            JsonListenerFactory jsonListenerFactory,
            FeatureToggles featureToggles) {
        super(serviceContextProvider, jsonListenerFactory, null, featureToggles);
    }

    public RuntimeBodyParseType getRuntimeBodyParseType() {
        return RuntimeBodyParseType.JSON_WITH_DOCS;
    }

    @Override
    public boolean shouldParse(HttpResponseContext context) {
        return RuntimeBodyParseType.JSON_WITH_DOCS.equals(context.getRuntimeBodyParseType());
    }

    @Override
    public boolean canParse(RuntimeBodyParseType previouslyParsedType, String contentType, Value body) {
        // Only a body already parsed as JSON is checked for base64 content; every other previous
        // type is rejected before SUGGESTER is consulted.
        if (!RuntimeBodyParseType.JSON.equals(previouslyParsedType)) {
            return false;
        }
        return SUGGESTER.containsBase64(body);
    }

    @Override
    protected boolean shouldConvertDates() {
        return false;
    }

    @Override
    protected boolean shouldFlattenLists() {
        return true;
    }

    @Override
    public Optional<ParsedResult> parseError(HttpErrorInfo httpErrorInfo, HttpResponseContext httpResponseContext) {
        // detect whether or not to use response body diagnostic
        if (!DocumentParsingUtil.shouldAttemptToParseDocuments(httpErrorInfo)) {
            setErrorDiagnosticBuilder(httpErrorInfo, httpResponseContext);
            return Optional.of(DocumentParsingUtil.prepareDocumentParsingErrorResponse(serviceContextProvider, httpErrorInfo));
        }
        return Optional.empty();
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected JsonListenerAbstractPublisher getTruncationListener(int maxUnconvertedDocumentSize,
            DiagnosticsOutputStream diagnosticsOutputStream) {
        // Passes a fixed 4000 to the string truncation listener rather than the
        // maxUnconvertedDocumentSize argument received here.
        return jsonListenerFactory.getStringTruncationListenerForJsonWithDocsParsing(4000, diagnosticsOutputStream);
    }
}
