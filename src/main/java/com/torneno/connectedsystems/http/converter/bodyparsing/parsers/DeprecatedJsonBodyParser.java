/*
 * Reads the response as a string and converts it into a Value in postProcess using
 * JsonToTalsatraValueConverter. It is chosen through shouldParse when the runtime type is JSON.
 * canParse always returns false, so it is never suggested from a content type. A failed conversion
 * leaves the raw text as the body and attaches an HttpErrorInfo keyed by INVALID_JSON_KEY.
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
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Optional;

@Deprecated
public class DeprecatedJsonBodyParser extends BodyParser {

    /**
     * Key given to HttpErrorInfo when the JSON conversion fails in postProcess.
     */
    public static final String INVALID_JSON_KEY = "responseBodyConversion";
    private JsonToTalsatraValueConverter jsonConverter;
    private ServiceContextProvider serviceContextProvider;
    /**
     * Maximum number of characters of the response echoed into the invalid-JSON error; longer
     * input is cut and suffixed with "...".
     */
    public static final int MAX_ALLOWED_LENGTH_FOR_ERROR_MESSAGES = 100;

    public DeprecatedJsonBodyParser(
            ServiceContextProvider serviceContextProvider,
            JsonToTalsatraValueConverter jsonConverter
    ) {
        this.jsonConverter = jsonConverter;
        this.serviceContextProvider = serviceContextProvider;
    }

    @Override
    public RuntimeBodyParseType getRuntimeBodyParseType() {
        return RuntimeBodyParseType.JSON;
    }

    @Override
    public boolean shouldParse(HttpResponseContext context) {
        return RuntimeBodyParseType.JSON.equals(context.getRuntimeBodyParseType());
    }

    @Override
    public boolean canParse(RuntimeBodyParseType previouslyParsedType, String contentType, Value body) {
        return false;
    }

    @Override
    public Optional<ParsedResult> parseError(HttpErrorInfo httpErrorInfo, HttpResponseContext httpResponseContext) {
        return Optional.empty(); //will continue parsing to process 404/500 errors
    }

    @Override
    public ParsedResult extractParsedResultFromInputStream(HttpResponseContext httpResponseContext, InputStream inputStream,
            Charset responseCharset) throws IOException {
        // Extraction works the same as in DefaultBodyParser, except that no body-size metric is
        // logged.
        String body = ParsingUtil.extractStringWithSizeLimit(inputStream, responseCharset);
        HttpBodyValidator.validateBodySizeLimit(body, responseCharset, HttpCommunicationDirection.RESPONSE);
        addResponseBodyDiagnostic(httpResponseContext, () -> body);
        return ParsedResult.success(Type.STRING.valueOf(body));
    }

    @Override
    public ParsedResult postProcess(ParsedResult result, HttpResponseContext httpResponseContext,
            HttpErrorInfo httpErrorInfo) {
        // Through parseBody, the body reaching here is a STRING value: the extracted text, or the
        // empty string the base class uses when the body can't be consumed.
        String jsonContent = (String) result.getBody().getValue();

        try {
            Value json = jsonConverter.fromJson(jsonContent);
            // A null from the converter becomes a NULL-typed null value, so the result never
            // carries a Java null body.
            json = (json == null) ? Type.NULL.nullValue() : json;
            ParsedResult parsedResult = result.withBody(json);

            HttpIntegrationProductMetricsLogger.logJsonResponseParseSuccess();
            return parsedResult;
        } catch (Exception e) {
            httpErrorInfo = new HttpErrorInfo(
                    serviceContextProvider.get(),
                    INVALID_JSON_KEY,
                    null,
                    (e instanceof TalsatraRuntimeException)
                            ? e
                            : new TalsatraRuntimeException(ErrorCode.INVALID_JSON_OBJECT, truncateInput(jsonContent)));

            HttpIntegrationProductMetricsLogger.logJsonResponseParseError();
            // The incoming result is returned with the error attached, so its body remains the
            // unconverted string.
            return result.withError(httpErrorInfo);
        }
    }

    private String truncateInput(String jsonContent) {
        String truncatedInput = jsonContent;

        // A 150-character body becomes its first 100 characters plus "...", 103 in all. A body of
        // exactly 100 characters is returned unchanged.
        if (truncatedInput.length() > MAX_ALLOWED_LENGTH_FOR_ERROR_MESSAGES){
            truncatedInput = truncatedInput.substring(0, MAX_ALLOWED_LENGTH_FOR_ERROR_MESSAGES) + "...";
        }

        return truncatedInput;
    }
}
