/*
 * A fallback parser of the RAW type that accepts every response and returns its body as a plain
 * STRING. shouldParse and canParse both always return true. parseError never short-circuits, so
 * bodies of error responses are still read. postProcess returns the result unchanged.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.parsers;

import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.connectedsystems.http.validator.HttpBodyValidator;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentwriting.util.ParsingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Optional;

public class DefaultBodyParser extends BodyParser {

    public DefaultBodyParser() {
        // Empty constructor to specify that this can always be instantiated manually.
    }

    @Override
    public RuntimeBodyParseType getRuntimeBodyParseType() {
        return RuntimeBodyParseType.RAW;
    }

    @Override
    public boolean shouldParse(HttpResponseContext context) {
        return true;
    }

    @Override
    public boolean canParse(RuntimeBodyParseType previouslyParsedType, String contentType, Value body) {
        return true;
    }

    @Override
    public Optional<ParsedResult> parseError(HttpErrorInfo httpErrorInfo, HttpResponseContext httpResponseContext) {
        return Optional.empty(); //will continue parsing to process 404/500 errors
    }

    @Override
    public ParsedResult extractParsedResultFromInputStream(HttpResponseContext httpResponseContext,
            InputStream inputStream, Charset charset) throws IOException {

        // The body size is logged to metrics, in bytes of the response charset, before validation
        // runs. A body rejected by validateBodySizeLimit is therefore still counted.
        String body = ParsingUtil.extractStringWithSizeLimit(inputStream, charset);
        HttpIntegrationProductMetricsLogger.logResponseBodySize(body.getBytes(charset).length);
        HttpBodyValidator.validateBodySizeLimit(body, charset, HttpCommunicationDirection.RESPONSE);
        // The diagnostics supplier returns the same string instance that becomes the result body.
        addResponseBodyDiagnostic(httpResponseContext, () -> body);
        return ParsedResult.success(Type.STRING.valueOf(body));
    }

    @Override
    public ParsedResult postProcess(ParsedResult parsedResult, HttpResponseContext httpResponseContext, HttpErrorInfo httpErrorInfo) {
        return parsedResult;
    }
}
