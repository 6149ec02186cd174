package com.torneno.connectedsystems.http.converter.bodyparsing.parsers;

import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.connectedsystems.http.converter.ContentTypeDisplayHint;
import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.exception.HttpBodyException;
import com.torneno.connectedsystems.http.execution.DiagnosticBuilder;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;

/**
 * <p>
 * A body parser takes a abstracted HttpResponse ({@link HttpResponseContext}) and converts/parses its body if it is
 * appropriate for the underlying type/the expected runtime parse type.</p>
 */
public abstract class BodyParser {

    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * In cases where multiple deserializations could occur this marks the highest priority deserialization to occur
     *
     * @return the parse type for this body parser
     */
    public abstract RuntimeBodyParseType getRuntimeBodyParseType();

    /**
     * @return true if a body parser should attempt to parse the given HTTP response
     */
    public abstract boolean shouldParse(HttpResponseContext httpResponse);

    /**
     * @return true if a body parser can parse the given HTTP response
     */
    public abstract boolean canParse(RuntimeBodyParseType previouslyParsedType, String contentType, Value body);

    /**
     * Some error info like HTTP_503 may require the body to be consumed, if the body is consumed then
     * {@link #extractParsedResultFromHttpResponse(HttpResponseContext, HttpResponse)} can't be called.
     *
     * @return a ParsedResult for the error info without parsing the body if errors do not require parsing the body
     */
    public abstract Optional<ParsedResult> parseError(HttpErrorInfo httpErrorInfo,
            HttpResponseContext httpResponseContext);

    public abstract ParsedResult extractParsedResultFromInputStream(HttpResponseContext httpResponseContext,
            InputStream inputStream, Charset charset) throws IOException;

    /**
     * Takes a ParsedResult as an argument to do any post processing on that parsed result if necessary. Implementations
     * must ensure that Runtime Exceptions are caught, and that the ParsedResult returned is marked as in error is one
     * is thrown.
     *
     * @param parsedResult The ParsedResult which was either the result of a previous {@link #parseBody} invocation, or
     *            {@link #extractParsedResultFromHttpResponse(HttpResponseContext, HttpResponse)}
     * @param httpResponseContext The HTTP response for which this parser may have the {@link #canParse} method return
     *            true for
     * @param previousErrorInfo Represents an error with the HTTP response
     * @return A post-processed parsed result, or just the same one passed in.
     */
    public abstract ParsedResult postProcess(ParsedResult parsedResult, HttpResponseContext httpResponseContext,
            HttpErrorInfo previousErrorInfo);

    /**
     * <p>
     * The main chain of body parsing. This method gives the chance to parse a body according the certain parameters in a
     * given parser. Consumes the HTTP response.
     * </p>
     *
     * @param httpResponseContext The HTTP response
     * @param httpResponse The HTTP response
     * @return The parsed result of the HTTP response's body
     */
    public final ParsedResult parseBody(HttpResponseContext httpResponseContext, HttpResponse httpResponse,
            HttpErrorInfo previousErrorInfo) {
        // Error handling runs first, so a parser can answer from the error info alone without
        // consuming the response body.
        Optional<ParsedResult> errorResult = parseError(previousErrorInfo, httpResponseContext);

        if (errorResult.isPresent()) {
            return errorResult.get();
        }

        // postProcess also receives failure results from getParsedResult, so implementations must
        // cope with a failed result whose body is a string.
        ParsedResult parsedResult = getParsedResult(httpResponseContext, httpResponse, previousErrorInfo);
        return postProcess(parsedResult, httpResponseContext, previousErrorInfo);
    }

    /**
     * Validates body size and sets appropriate diagnostics before extracting response into parsedResult
     */
    private ParsedResult getParsedResult(HttpResponseContext httpResponseContext, HttpResponse httpResponse,
            HttpErrorInfo previousErrorInfo) {
        DiagnosticBuilder diagnosticBuilder = httpResponseContext.getDiagnosticBuilder();

        // With no entity, or when an earlier error was already an HttpBodyException, the stream is
        // not touched and an empty-string failure keeps the earlier error info.
        if (!isHttpResponseBodyConsumable(httpResponse, previousErrorInfo)) {
            return ParsedResult.failure(Type.STRING.valueOf(""), previousErrorInfo);
        }

        try {
            return extractParsedResultFromHttpResponse(httpResponseContext, httpResponse);
        } catch (RuntimeException e) {
            // With no earlier error, extraction failures propagate. With one, the exception
            // message becomes both the body and the diagnostic, and the earlier error info is
            // kept.
            if (previousErrorInfo == null) {
                throw e;
            }

            // Convert error info
            String exceptionMessage = e.getLocalizedMessage();
            diagnosticBuilder.setResponseBodySupplier(() -> exceptionMessage);
            return ParsedResult.failure(Type.STRING.valueOf(exceptionMessage), previousErrorInfo);
        }
    }

    /**
     * @throws HttpBodyException when there is an issue extracting the InputStream from the HttpResponse.
     */
    private ParsedResult extractParsedResultFromHttpResponse(HttpResponseContext httpResponseContext,
            HttpResponse httpResponse) {
        try {
            // getOrDefault falls back to a default content type when the entity declares none. A
            // missing charset then defaults to UTF-8.
            ContentType contentType = ContentType.getOrDefault(httpResponse.getEntity());

            addContentTypeDisplayHintDiagnostic(httpResponseContext, contentType);
            Charset responseCharset = contentType.getCharset() == null ? StandardCharsets.UTF_8 : contentType.getCharset();

            // Both headers must be stored before extraction, because the binary parser reads them
            // from the context to resolve the file name.
            httpResponseContext.setContentDispositionHeader(
                    httpResponse.getFirstHeader(CONTENT_DISPOSITION));

            httpResponseContext.setContentTypeHeader(
                    httpResponse.getFirstHeader(CONTENT_TYPE));

            InputStream inputStream = httpResponse.getEntity().getContent();
            // Download timing brackets only the extraction. The finally block marks the end even
            // when extraction throws.
            httpResponseContext.markDownloadStartTime();
            ParsedResult result = extractParsedResultFromInputStream(httpResponseContext, inputStream, responseCharset);
            return result;
        } catch (ParseException | IOException caughtException) {
            throw new HttpBodyException(HttpCommunicationDirection.RESPONSE, caughtException);
        } finally {
            httpResponseContext.markDownloadEndTime();
        }
    }

    /**
     * A null body, or any non-STRING value, counts as already parsed.
     */
    public static boolean isBodyNotParsed(Value body) {
        // STRING covers all of the cases that are not already parsed.
        return (body != null && Type.STRING.equals(body.getType()));
    }

    public void addResponseBodyDiagnostic(HttpResponseContext httpResponseContext, Supplier<String> body) {
        DiagnosticBuilder diagnosticBuilder = httpResponseContext.getDiagnosticBuilder();
        diagnosticBuilder.setResponseBodySupplier(body);
    }

    private boolean isHttpResponseBodyConsumable(HttpResponse httpResponse, HttpErrorInfo previousErrorInfo) {
        return !(httpResponse.getEntity() == null || isHttpBodyException(previousErrorInfo));
    }

    private boolean isHttpBodyException(HttpErrorInfo previousErrorInfo) {
        return previousErrorInfo != null && previousErrorInfo.getException() instanceof HttpBodyException;
    }

    @SuppressWarnings("rawtypes")
    private void addContentTypeDisplayHintDiagnostic(HttpResponseContext httpResponseContext, ContentType contentType) {
        DiagnosticBuilder diagnosticBuilder = httpResponseContext.getDiagnosticBuilder();
        RuntimeBodyParseType runtimeBodyParseType = httpResponseContext.getRuntimeBodyParseType();

        // when documents or binary data are expected, show the body as text
        boolean receivingDocuments = RuntimeBodyParseType.BINARY.equals(runtimeBodyParseType)
            || RuntimeBodyParseType.JSON_WITH_DOCS.equals(runtimeBodyParseType);

        diagnosticBuilder.addContentTypeDisplayHint(receivingDocuments
                ? ContentTypeDisplayHint.TEXT.name()
                : ContentTypeDisplayHint.getHint(contentType).name());
    }

    /**
     * No body is downloaded on this path, so start and end are marked together and the error
     * message stands in for the body.
     */
    void setErrorDiagnosticBuilder(HttpErrorInfo httpErrorInfo, HttpResponseContext httpResponseContext) {
        DiagnosticBuilder diagnosticBuilder = httpResponseContext.getDiagnosticBuilder();
        diagnosticBuilder.setResponseBodySupplier(() -> httpErrorInfo.getErrorMessage());
        diagnosticBuilder.addContentTypeDisplayHint(ContentTypeDisplayHint.TEXT.name());
        diagnosticBuilder.markDownloadStartTime();
        diagnosticBuilder.markDownloadEndTime();
    }
}
