/*
 * Streams an HTTP response body into a stored document and returns the new document's id; it is
 * used when the runtime parse type is BINARY. The base class's parseBody calls parseError first.
 * That call returns a prepared error result without reading the body when DocumentParsingUtil says
 * documents should not be parsed for the error. Otherwise extractParsedResultFromInputStream
 * writes the stream through a StreamDocumentWriter and returns the id as a STRING value.
 * postProcess then casts that value to DOCUMENT. Separately, canParse decides whether an unparsed
 * string body should be suggested as binary.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.parsers;

import com.torneno.connectedsystems.http.IntegrationsConfiguration;
import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.converter.bodyparsing.document.BinaryFilenameResolver;
import com.torneno.connectedsystems.http.converter.bodyparsing.util.DocumentParsingUtil;
import com.torneno.connectedsystems.http.exception.HttpDocumentStorageException;
import com.torneno.connectedsystems.http.exception.IntegrationType;
import com.torneno.connectedsystems.http.execution.DiagnosticBuilder;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.connectedsystems.http.execution.entity.DocumentParsingHelper;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.documentwriting.DocumentWriterConfig;
import com.torneno.documentwriting.DocumentWriterSupplier;
import com.torneno.documentwriting.FileResolution;
import com.torneno.documentwriting.StreamDocumentWriter;
import com.torneno.documentwriting.exceptions.BinaryContentTooLargeException;
import com.torneno.documentwriting.exceptions.ContentTooLargeException;
import com.torneno.documentwriting.exceptions.DocumentStreamException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.function.Supplier;

public class BinaryDocumentParser extends BodyParser {

    /**
     * These are matched with startsWith, not as regular expressions. Any content type beginning
     * with one of them, such as "text/html" or "application/json; charset=UTF-8", is never
     * suggested as binary.
     */
    private static final String[] EXCLUDED_MIME_TYPE_REGEX_FOR_SUGGEST =  {"application/json", "application/xml", "text/"};
    private static final String TEMP_FILE_PREFIX = "outboundintegration_binary_download";

    /**
     * Supplies a new StreamDocumentWriter for each response, built from the DocumentWriterConfig
     * assembled in extractParsedResultFromInputStream.
     */
    private final DocumentWriterSupplier documentWriterSupplier;
    private ServiceContextProvider serviceContextProvider;
    private final IntegrationsConfiguration integrationConfiguration;
    private final FeatureToggleClient featureToggleClient;

    public BinaryDocumentParser(
            DocumentWriterSupplier documentWriterSupplier,
            ServiceContextProvider serviceContextProvider,
            IntegrationsConfiguration integrationConfiguration,
            FeatureToggleClient featureToggleClient

    ) {
        this.documentWriterSupplier = documentWriterSupplier;
        this.serviceContextProvider = serviceContextProvider;
        this.integrationConfiguration = integrationConfiguration;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public RuntimeBodyParseType getRuntimeBodyParseType() {
        return RuntimeBodyParseType.BINARY;
    }

    @Override
    public boolean shouldParse(HttpResponseContext context) {
        return RuntimeBodyParseType.BINARY.equals(context.getRuntimeBodyParseType());
    }

    /**
     * The checks run in a fixed order. The body must still be an unparsed STRING, the content type
     * must be present, and it must not start with an excluded prefix. After that,
     * "application/octet-stream" always qualifies, while any other type, such as "image/png",
     * qualifies only if the body looks binary.
     */
    @Override
    public boolean canParse(RuntimeBodyParseType previouslyParsedType, String contentType,
            Value body) {
        // If body is already parsed (result of a deprecated parser) bail out immediately.
        if (!isBodyNotParsed(body)) {
            return false;
        }
        if (contentType == null) {
            return false;
        }

        if (!isContentTypeBinary(contentType)) {
            return false;
        }
        // only default to BINARY mime type when both UTF8 or BINARY mime types are possible
        return "application/octet-stream".equals(contentType) || isLikelyBinary(body);
    }

    /**
     * Works on the body's string form. It requires more than 256 characters and at least one pair
     * of adjacent NUL characters anywhere in it. A 300-character body containing "\0\0" qualifies;
     * a body of 256 characters or fewer never does.
     */
    private static boolean isLikelyBinary(Value body) {
        String contents = String.valueOf(body);
        // Detect two null characters beyond beginning of input.
        // Content will be treated as text otherwise.
        final int requiredLength = 256;
        return contents.length() > requiredLength && contents.contains("\0\0");
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Optional<ParsedResult> parseError(HttpErrorInfo httpErrorInfo, HttpResponseContext httpResponseContext) {
        // Sets the diagnostics to show the error message as text, then returns a prepared error
        // result, so parseBody skips reading the body. An empty result lets parsing go on to the
        // stream.
        if (!DocumentParsingUtil.shouldAttemptToParseDocuments(httpErrorInfo)) {
            setErrorDiagnosticBuilder(httpErrorInfo, httpResponseContext);
            return Optional.of(DocumentParsingUtil.prepareDocumentParsingErrorResponse(serviceContextProvider, httpErrorInfo));
        }
        return Optional.empty();
    }

    @Override
    public ParsedResult extractParsedResultFromInputStream(HttpResponseContext httpResponseContext,
            InputStream responseBodyStream, Charset responseCharset) throws IOException {
        DiagnosticBuilder diagnosticBuilder = httpResponseContext.getDiagnosticBuilder();
        Long docFolder = httpResponseContext.getDocFolder();

        // The configured limit applies only while the large-binary-files toggle is on. Otherwise
        // the limit is fixed at 75,000,000 bytes.
        int bytesLimit = featureToggleClient.isFeatureEnabled("ae.data-integrations.large-binary-files")
                ? integrationConfiguration.getBinaryDocumentResponseLimitInBytes()
                : 75000000;

        DocumentWriterConfig config = DocumentWriterConfig.builder()
        .docFolder(docFolder)
        .bytesLimit(bytesLimit)
        .rollbackOnIOException(true)
        .attemptVirusScan(true)
        .tempFilePrefix(TEMP_FILE_PREFIX)
        .defaultDocName("Untitled document from integration")
        .build();

        // The Content-Disposition and Content-Type headers were stored on the context by the base
        // class just before this method was called. The default document name is taken from the
        // config, so the resolver and the writer share one value.
        FileResolution resolution = BinaryFilenameResolver.getResolver(
          httpResponseContext.getDocumentConfigs(),
          httpResponseContext.getContentDispositionHeader(),
          httpResponseContext.getContentTypeHeader(),
          httpResponseContext.getEndpointUrl(),
          config.getDefaultDocName()
        ).resolve();

        // The writer is closed when this block exits, after the byte count and id have been read
        // from it.
        try (StreamDocumentWriter documentWriter = documentWriterSupplier.getStreamDocWriter(config)) {
            documentWriter.createDocument(resolution);
            documentWriter.write(responseBodyStream);
            // this line must come after within the try-with-resources to avoid closing the stream early
            long byteCount = documentWriter.getByteCount();
            // The supplier is lazy: the locale is looked up only when the diagnostics text is
            // rendered. byteCount and the resolution text are captured now.
            Supplier<String> responseBodySupplier = () -> DocumentParsingHelper.getDocumentContentDiagnosticsText(
                    serviceContextProvider.get().getLocale(), resolution.toString(), byteCount, "requestTab.binaryContentPlaceholder");
            diagnosticBuilder.setResponseBodySupplier(responseBodySupplier);

            // Marks responses larger than 75,000,000 bytes, the same figure used as the fallback
            // limit when the toggle is off.
            if (byteCount > 75000000L) {
                httpResponseContext.setFlag("binaryDoc75MbLimitExceeded", true);
            }

            HttpIntegrationProductMetricsLogger.logIntegrationBinarySuccess();
            HttpIntegrationProductMetricsLogger.logIntegrationBinaryDocumentSizeKB(byteCount);

            // The id is read while the writer is still open and becomes the STRING body that
            // postProcess later casts to a document.
            String docIdStr = Long.toString(documentWriter.getCurrentId());
            return ParsedResult.success(Type.STRING.valueOf(docIdStr));
        } catch (DocumentStreamException e) {
            // A size overflow is rethrown as a BinaryContentTooLargeException carrying the limit
            // that was in effect. Other stream errors are wrapped as they are, and both cases are
            // tagged BINARY. An IOException is not caught here; the base class wraps it in an
            // HttpBodyException.
            if (e instanceof ContentTooLargeException) {
                throw new HttpDocumentStorageException(new BinaryContentTooLargeException(bytesLimit), IntegrationType.BINARY);
            } else {
                throw new HttpDocumentStorageException(e, IntegrationType.BINARY);
            }
        }
    }

    @Override
    public ParsedResult postProcess(ParsedResult parsedResult, HttpResponseContext httpResponseContext, HttpErrorInfo httpErrorInfo) {
        // The body here is the document id string produced by extractParsedResultFromInputStream.
        Value bodyAsDocument = castToDocument(parsedResult);
        return parsedResult.withBody(bodyAsDocument);
    }

    /**
     * Builds a new session for each call from the current service context's locale and time zone,
     * which the DOCUMENT cast needs.
     */
    private Value castToDocument(ParsedResult result) {
        ServiceContext context = serviceContextProvider.get();
        Session session = new SessionImpl(context.getLocale(), context.getTimeZone());
        return Type.DOCUMENT.cast(result.getBody(), session);
    }

    /**
     * Exclude suggesting BINARY if content-type is one that our regular coercion mechanisms handle well.
     *
     * @return false when responseContentType starts with a pre-defined set of base mime types
     */
    private static boolean isContentTypeBinary(String responseContentType) {
        for (String binaryDocumentMimeType: EXCLUDED_MIME_TYPE_REGEX_FOR_SUGGEST) {
            if (responseContentType.startsWith(binaryDocumentMimeType)) {
                return false;
            }
        }

        return true;
    }

}
