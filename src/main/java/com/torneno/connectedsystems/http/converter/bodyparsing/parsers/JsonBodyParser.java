/*
 * A plain JSON parser that plugs into the base class's streaming listener pipeline with no
 * document handling of its own. It accepts a body that is not yet parsed when the content type is
 * application/json, in any letter case, or when the text parses as JSON. It runs when the response
 * context's parse type is JSON_19_3. That is also the only type for which the base class uses the
 * large-response stream factory passed in here, and then only with the feature toggle on. Errors
 * get no special result.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.parsers;

import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonListenerAbstractPublisher;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonListenerFactory;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.DiagnosticsOutputStream;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.LargeIntegrationResponseOutputStreamFactory;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.streamingjson.JsonParseException;
import com.torneno.streamingjson.StreamingJsonParser;

import java.io.StringReader;
import java.util.Optional;

/**
 * Parse plain JSON, no document support.
 */
public class JsonBodyParser extends JsonBodyParserBase {
    public JsonBodyParser(
            final ServiceContextProvider serviceContextProvider,
            final JsonListenerFactory jsonListenerFactory,
            final LargeIntegrationResponseOutputStreamFactory largeIntegrationResponseOutputStreamFactory,
            final FeatureToggles featureToggles
    ) {
        super(serviceContextProvider, jsonListenerFactory, largeIntegrationResponseOutputStreamFactory, featureToggles);
    }

    @Override
    protected JsonListenerAbstractPublisher getTruncationListener(int maxUnconvertedDocumentSize,
                                                                  DiagnosticsOutputStream diagnosticsOutputStream) {
        // The truncation listener for plain JSON; the limit comes from the shared constant.
        return jsonListenerFactory
                .getStringTruncationListenerForJsonParsing(MAX_UNCONVERTED_PAYLOAD_SIZE, diagnosticsOutputStream);
    }

    @Override
    public RuntimeBodyParseType getRuntimeBodyParseType() {
        return RuntimeBodyParseType.JSON_19_3;
    }

    @Override
    public boolean shouldParse(HttpResponseContext httpResponseContext) {
        return RuntimeBodyParseType.JSON_19_3.equals(httpResponseContext.getRuntimeBodyParseType());
    }

    /**
     * Can convert JSON to Talsatra values from text when content-type indicates so or parses valid JSON body.
     */
    @Override
    public boolean canParse(RuntimeBodyParseType previouslyParsedType, String contentType, Value body) {
        // The content type is compared whole, so a value with parameters such as
        // "application/json; charset=utf-8" fails this test and falls through to the full parse
        // check. Because of short-circuiting, the parse only runs on a mismatch. The cast requires
        // an unparsed body to hold a String.
        return isBodyNotParsed(body) &&
                 ( "application/json".equalsIgnoreCase(contentType) || isValidJson((String) body.getValue()) );
    }

    @Override
    public Optional<ParsedResult> parseError(HttpErrorInfo httpErrorInfo, HttpResponseContext httpResponseContext) {
        return Optional.empty();
    }

    /**
     * Reads the entire string through the streaming parser with no listeners added here, so the
     * cost grows with the body size. Only a JsonParseException counts as invalid; any other
     * exception propagates to canParse's caller.
     */
    private boolean isValidJson(String value) {
        try {
            StreamingJsonParser.getParser().parse(new StringReader(value));
            return true;
        } catch (JsonParseException e) {
            return false;
        }
    }
}
