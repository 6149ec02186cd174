/*
 * Streams an HTTP response body through a chain of JSON listeners and builds a ParsedResult from
 * what those listeners publish into a shared map. extractParsedResultFromInputStream tees the raw
 * bytes into a diagnostics or large-response stream. It has configureListeners wire up the schema,
 * document-discovery, Base64 document, truncation, date and value-conversion listeners, then
 * parses once and reads each listener's output back by key. Rollback actions registered by the
 * document listener run on JSON or runtime failures. Subclasses choose the truncation listener and
 * may override date conversion and list flattening.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.parsers;

import com.torneno.connectedsystems.http.ParsedResult;
import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.converter.bodyparsing.document.DocumentTokens;
import com.torneno.connectedsystems.http.converter.bodyparsing.document.JsonBase64Suggester;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.Base64DocumentDiscoveryListener;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.Base64DocumentListener;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.CompositeJsonSchema;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonListenerAbstractPublisher;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonListenerFactory;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonSchemaListener;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.DiagnosticsOutputStream;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.LargeIntegrationResponseOutputStream;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.LargeIntegrationResponseOutputStreamFactory;
import com.torneno.connectedsystems.http.exception.HttpBodyException;
import com.torneno.connectedsystems.http.exception.HttpDocumentStorageException;
import com.torneno.connectedsystems.http.exception.IntegrationType;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentwriting.DocumentWriterConfig;
import com.torneno.documentwriting.exceptions.DocumentStreamException;
import com.torneno.fromjson.json.AsyncParseLocaleDateListener;
import com.torneno.fromjson.json.ConvertToTalsatraValueListener;
import com.torneno.fromjson.json.ParseDateListener;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonParseException;
import com.torneno.streamingjson.StreamingJsonParser;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.input.TeeInputStream;

/**
 * Parse a JSON response.
 */
public abstract class JsonBodyParserBase extends BodyParser {
    /**
     * These keys name the entries in listenerResults; each listener publishes under one of them,
     * and extractParsedResultFromInputStream reads them back after parsing.
     */
    private static final String DOC_LISTENER_KEY = "document";
    private static final String TRUNCATION_LISTENER_KEY = "truncation";
    private static final String CONVERT_LISTENER_KEY = "convert";
    private static final String SCHEMA_LISTENER_KEY = "schema";
    private static final String DOC_DISCOVERY_LISTENER_KEY = "docDiscovery";
    /**
     * The limit handed to every subclass's truncation listener.
     */
    protected static final int MAX_UNCONVERTED_PAYLOAD_SIZE = 4000;
    /**
     * The buffer size for the default DiagnosticsOutputStream created when the large-response path
     * is not used.
     */
    public static final int DIAGNOSTICS_OUTPUT_STREAM_BUFFER_SIZE = 16384;
    /**
     * The temp-file prefix given to the document writer config for Base64 downloads.
     */
    private static final String TEMP_FILE_PREFIX = "outboundintegration_json_download";
    /**
     * One static instance, used by subclasses in canParse to look for Base64 content.
     */
    protected static final JsonBase64Suggester SUGGESTER = new JsonBase64Suggester();
    protected JsonListenerFactory jsonListenerFactory;

    /**
     * May be null, as from the document parser; it is only called when the toggle is on and the
     * context type is JSON_19_3.
     */
    private final LargeIntegrationResponseOutputStreamFactory largeIntegrationResponseOutputStreamFactory;

    protected ServiceContextProvider serviceContextProvider;
    protected final FeatureToggles featureToggles;

    public JsonBodyParserBase(
        ServiceContextProvider serviceContextProvider,
        JsonListenerFactory jsonListenerFactory,
        LargeIntegrationResponseOutputStreamFactory largeIntegrationResponseOutputStreamFactory,
        final FeatureToggles featureToggles)
    {
        this.serviceContextProvider = serviceContextProvider;
        this.jsonListenerFactory = jsonListenerFactory;
        this.largeIntegrationResponseOutputStreamFactory = largeIntegrationResponseOutputStreamFactory;
        this.featureToggles = featureToggles;
    }

    @Override
    public ParsedResult extractParsedResultFromInputStream(HttpResponseContext httpResponseContext, InputStream body, Charset charset) throws IOException {
        StreamingJsonParser parser = StreamingJsonParser.getParser().setDiagnosticsSize(100);
        // Listeners publish their final output here under their keys; a listener that was not
        // configured leaves its key absent, so the lookups below may return null.
        Map<String, Object> listenerResults = Maps.newHashMap();
        // Filled only when a Base64 document listener is added; run on JSON and runtime failures.
        List<Runnable> rollbacks = Lists.newArrayList();

        // Use large response output stream if LIR is enabled, otherwise use default diagnostic output stream and handle diagnostic logging later
        final OutputStream outputStream;
        final DiagnosticsOutputStream diagnosticsOutputStream;
        // Tells the finally block whether to close the stream; the default DiagnosticsOutputStream
        // is left open because it is read after the try.
        boolean largeIntegrationResponseEnabled = false;
        // Both the toggle and a JSON_19_3 context are required; diagnostics then come from the
        // stream's inner DiagnosticsOutputStream, so the later reads work the same in both
        // branches.
        if (featureToggles.isLargeIntegrationResponseEnabled() && RuntimeBodyParseType.JSON_19_3 == httpResponseContext.getRuntimeBodyParseType()) {
            LargeIntegrationResponseOutputStream largeIntegrationResponseOutputStream = largeIntegrationResponseOutputStreamFactory
                    .createLargeIntegrationResponseOutputStream(httpResponseContext.getIntegrationUuid());
            diagnosticsOutputStream = largeIntegrationResponseOutputStream.getInnerDiagnosticsOutputStream();
            outputStream = largeIntegrationResponseOutputStream;
            largeIntegrationResponseEnabled = true;
        } else {
            // create our diagnostic output stream here so we can capture the raw body output for diagnostics
            diagnosticsOutputStream =
                    new DiagnosticsOutputStream(
                            10241,
                            5242881,
                            DIAGNOSTICS_OUTPUT_STREAM_BUFFER_SIZE
                    );
            outputStream = diagnosticsOutputStream;
        }
        ParsedResult parsedResult;
        try {
            // add a tee input stream to keep a copy of the raw body for diagnostics
            body = new TeeInputStream(body, outputStream);
            // Listeners must be attached before parse, because the parser drives them while it
            // reads.
            configureListeners(parser, httpResponseContext, rollbacks, diagnosticsOutputStream, listenerResults);
            // BOMInputStream drops a leading byte-order mark before decoding, but it wraps the
            // tee, so the raw copy still receives every byte read from the source.
            parser.parse(new InputStreamReader(new BOMInputStream(body), charset));

            // The document entry is null when no document tokens exist, and logSuccessMetrics
            // treats that as zero documents. The truncation listener is added in every
            // configuration, and its Boolean is unboxed here.
            logSuccessMetrics((DocumentWriterConfig) listenerResults.get(DOC_LISTENER_KEY),
                    (Boolean)listenerResults.get(TRUNCATION_LISTENER_KEY), outputStream);
            // The value comes from the convert listener, which sits at the end of every chain.
            parsedResult = ParsedResult.success((Value)listenerResults.get(CONVERT_LISTENER_KEY));

            // Present only when the context's buildSchema flag is set.
            CompositeJsonSchema schema = (CompositeJsonSchema) listenerResults.get(SCHEMA_LISTENER_KEY);
            // Add map of path to type description
            if (schema != null) {
                parsedResult.setJsonSchema(schema.getNestedChoiceCollection());
                parsedResult.setFlattenedJsonSchema(schema.getChoicesList());
            }
            // Present only when a schema is built and no document tokens are configured.
            List<Dictionary> discoveredDocs = (List<Dictionary>) listenerResults.get(DOC_DISCOVERY_LISTENER_KEY);
            if (discoveredDocs != null) {
                parsedResult.setDiscoveredDocuments(discoveredDocs);
            }

        } catch (JsonParseException e) {
            // A parse failure becomes a failure result holding the raw body, and rollbacks run; a
            // socket cause is then rethrown as an IOException instead of being reported as invalid
            // JSON.
            parsedResult = getParseErrorResult(charset, diagnosticsOutputStream, rollbacks, e);
            //If the actual cause of the 'JsonParseException' is a socket I/O problem then rethrow it
            if (e.getCause() instanceof SocketException) {
                throw (SocketException) e.getCause();
            }
        } catch (RuntimeException re) {
            // Rollbacks run first; processErrors throws HttpBodyException for a
            // DocumentStreamException cause, and otherwise the original exception continues.
            processErrors(rollbacks, re);
            throw re;
        }
        finally {
            // close the large response stream once parsing is done
            if (largeIntegrationResponseEnabled) {
                // Only the large-response stream is closed here.
                outputStream.close();
            }
        }


        // add the raw http response body to here so we can write it out in subsequent diagnostics if needed
        String rawBody = diagnosticsOutputStream.toString(charset);
        // The supplier returns the string already captured above; this runs after success and
        // after JSON errors, but not after any rethrown exception.
        addResponseBodyDiagnostic(httpResponseContext, () -> rawBody);

        return parsedResult;
    }

    //true by default, subclasses may override
    protected boolean shouldConvertDates() {
        // Returning false removes the date listener from the chain, so values pass straight from
        // truncation to conversion.
        return true;
    }

    //false by default, subclasses may override
    protected boolean shouldFlattenLists() {
        // Passed to the convert listener through withFlattenLists.
        return false;
    }

    /**
     * Configures the JsonListeners in the following order:
     * JsonSchema -> Document -> Truncation -> Date conversion -> Value conversion.
     */
    private void configureListeners(StreamingJsonParser parser,
                                    HttpResponseContext httpResponseContext,
                                    List<Runnable> rollbacks,
                                    DiagnosticsOutputStream diagnosticsOutputStream,
                                    Map<String, Object> listenerResults)
    {
        // add correct listeners, configure them to be called by order added
        boolean shouldBuildSchema = shouldBuildSchema(httpResponseContext);
        // Document tokens from the context choose between the discovery listener (no tokens,
        // schema mode only) and the Base64 document listener (tokens present).
        DocumentTokens docTokens = new DocumentTokens(httpResponseContext);
        boolean docTokensEmpty = docTokens.isEmpty();
        if (shouldBuildSchema) {
            // Build the JSON Schema using a listener externally first, it doesn't hook up to other
            // listener chains
            JsonSchemaListener schemaListener = jsonListenerFactory.getJsonSchemaListener();
            // The schema listener is added to the parser directly, alongside the main chain rather
            // than inside it.
            schemaListener.publishToMap(SCHEMA_LISTENER_KEY, listenerResults);
            parser.addListener(schemaListener);

            // Check for Base64 documents if no document tokens are configured
            if (docTokensEmpty) {
                // Discovery is only wired when no tokens are configured, so it never runs together
                // with the Base64 document listener.
                Base64DocumentDiscoveryListener docDiscoveryListener = jsonListenerFactory.getBase64DocumentDiscoveryListener();
                docDiscoveryListener.publishToMap(DOC_DISCOVERY_LISTENER_KEY, listenerResults);
                parser.addListener(docDiscoveryListener);
            }
        }

        // The chain is built from its end: each new listener wraps the current outputListener.
        // With dates on and tokens set, events flow parser → document → truncation → date →
        // convert.
        ConvertToTalsatraValueListener convertListener = jsonListenerFactory.getConvertToTalsatraValueListener()
                .withFlattenLists(shouldFlattenLists());
        convertListener.publishToMap(CONVERT_LISTENER_KEY, listenerResults);

        JsonListener outputListener = convertListener;

        if (shouldConvertDates()) {
            ParseDateListener parseDateListener = jsonListenerFactory.getParseDateListener();
            parseDateListener.addListener(outputListener);
            // In the integration designer, the date listener also feeds an async locale date
            // listener next to the convert listener.
            if (httpResponseContext.getDiagnosticBuilder().isInIntegrationDesigner()) {
                AsyncParseLocaleDateListener asyncParseLocaleDateListener = jsonListenerFactory.getAsyncParseLocaleDateListener();
                parseDateListener.addListener(asyncParseLocaleDateListener);
            }
            outputListener = parseDateListener;
        }

        // Truncation wraps the date or convert stage, so every value reaches conversion after
        // truncation.
        JsonListenerAbstractPublisher truncationListener = getTruncationListener(MAX_UNCONVERTED_PAYLOAD_SIZE, diagnosticsOutputStream);
        truncationListener.publishToMap(TRUNCATION_LISTENER_KEY, listenerResults);
        truncationListener.addListener(outputListener);
        outputListener = truncationListener;

        // Without tokens, the truncation listener is the chain's root and is added to the parser
        // beside any schema and discovery listeners.
        if (docTokensEmpty) {
            parser.addListener(outputListener);
        } else {
            // Stored documents go into the context's document folder.
            long docFolder = httpResponseContext.getDocFolder();
            //Limit file write size to 75MB
            DocumentWriterConfig base64DownloadConfig = DocumentWriterConfig.builder()
                    .rollbackOnIOException(true)
                    .docFolder(docFolder)
                    .bytesLimit(75000000)
                    .decodeBase64(true)
                    .attemptVirusScan(true)
                    .defaultDocName(DocumentParsingConstants.DEFAULT_DOC_NAME)
                    .tempFilePrefix(TEMP_FILE_PREFIX)
                    .build();

            // This listener publishes its DocumentWriterConfig under the document key, and its
            // rollback is registered for the error paths in extractParsedResultFromInputStream.
            Base64DocumentListener base64DocumentListener = jsonListenerFactory.getBase64DocumentListener(docTokens, base64DownloadConfig, diagnosticsOutputStream);
            base64DocumentListener.publishToMap(DOC_LISTENER_KEY, listenerResults);
            base64DocumentListener.addListener(outputListener);
            rollbacks.add(base64DocumentListener::rollback);
            parser.addListener(base64DocumentListener);
        }
    }

    /**
     * Subclasses pick the truncation listener and receive the diagnostics stream the raw body is
     * copied into.
     */
    protected abstract JsonListenerAbstractPublisher getTruncationListener(int maxUnconvertedDocumentSize,
                                                                           DiagnosticsOutputStream diagnosticsOutputStream);

    private void logSuccessMetrics(DocumentWriterConfig config, boolean wasTruncated, OutputStream outputStream) {
        HttpIntegrationProductMetricsLogger.logJsonResponseParseSuccess();
        HttpIntegrationProductMetricsLogger.logIntegrationReceiveBase64Success();
        // The number of stored document IDs, or 0 when no document listener was configured.
        long numDocuments = (config != null) ? config.getDocumentIds().size() : 0L;
        HttpIntegrationProductMetricsLogger.logIntegrationReceiveBase64NumberOfDocs(numDocuments);
        // Bytes written are derived from the 75000000 limit minus what remains: for example,
        // 74,000,000 remaining gives 1,000,000.
        long docSizeSum =
                (config != null) ? 75000000 - config.getBytesRemaining() : 0L;
        HttpIntegrationProductMetricsLogger.logIntegrationReceiveBase64SumOfDocSizesPerRequestKB(docSizeSum);
        // Body size is logged only when the tee target is a DiagnosticsOutputStream, as in the
        // default branch.
        if(outputStream instanceof DiagnosticsOutputStream){
            long nonDocResponseBodySize = ((DiagnosticsOutputStream) outputStream).getAdjustedWritten();
            HttpIntegrationProductMetricsLogger.logResponseBodySize(nonDocResponseBodySize);
        }
        // The truncation listener's published flag decides whether the length-limit metric is
        // logged.
        if (wasTruncated) {
            HttpIntegrationProductMetricsLogger.logIntegrationReceiveBase64StringLengthLimitExceeded();
        }
    }

    private ParsedResult getParseErrorResult(
        Charset charset,
        DiagnosticsOutputStream diagnosticsOutputStream,
        List<Runnable> rollbacks,
        JsonParseException e)
        throws UnsupportedEncodingException
    {
        HttpIntegrationProductMetricsLogger.logJsonResponseParseError();
        HttpIntegrationProductMetricsLogger.logIntegrationReceiveBase64Error();
        // Rollbacks run before the error result is built.
        rollbacks.forEach(Runnable::run);
        // The fragment reported by the parser becomes the message argument of the invalid-JSON
        // error.
        Exception talsatraRuntimeException = new TalsatraRuntimeException(ErrorCode.INVALID_JSON_OBJECT, new Object[]{e.getFragment()});

        HttpErrorInfo error = new HttpErrorInfo(serviceContextProvider.get(), "responseBodyConversion", null, talsatraRuntimeException);

        // The failure carries the raw captured body as a string value, so callers can see the text
        // that failed to parse.
        ParsedResult parsedResult = ParsedResult.failure(
            Type.STRING.valueOf(diagnosticsOutputStream.toString(charset)),
            error
        );
        return parsedResult;
    }

    private void processErrors(List<Runnable> rollbacks, RuntimeException re) {
        // Rollbacks run before the exception type is inspected, so they happen whether or not a
        // new exception is thrown.
        rollbacks.forEach(Runnable::run);
        HttpIntegrationProductMetricsLogger.logIntegrationReceiveBase64Error();
        // Only a DocumentStreamException cause is converted into a response-direction
        // HttpBodyException; other causes return and the caller rethrows the original.
        if (re.getCause() instanceof DocumentStreamException) {
            HttpDocumentStorageException httpDocumentException = new HttpDocumentStorageException(re.getCause(), IntegrationType.BASE64);
            throw new HttpBodyException(HttpCommunicationDirection.RESPONSE, httpDocumentException);
        }
    }

    /**
     * No post-processing is needed; returns the result unchanged.
     */
    @Override
    public ParsedResult postProcess(ParsedResult parsedResult, HttpResponseContext httpResponseContext, HttpErrorInfo errorInfo) {
        return parsedResult;
    }

    private boolean shouldBuildSchema(HttpResponseContext httpResponseContext) {
        // Reads the context's "buildSchema" flag.
        return httpResponseContext.getFlag("buildSchema");
    }
}
