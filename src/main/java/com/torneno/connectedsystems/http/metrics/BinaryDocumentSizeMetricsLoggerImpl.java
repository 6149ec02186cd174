/*
 * Logs a timing metric when an HTTP integration request or response involves large binary
 * documents. For requests, the contentType parameter picks the path. Auto-detect reads the size of
 * the single document body, multipart-form-data sums the size of each part's document, and any
 * other content type logs nothing. Each size comes from the current version of the document in the
 * content service and is compared with a fixed threshold. For responses, a flag in the result
 * dictionary decides whether to log, and both paths hand off to the injected product metrics
 * logger.
 */
package com.torneno.connectedsystems.http.metrics;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedsystems.http.HttpContentTypeChoices;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationDocumentProductMetricsLogger;
import com.torneno.connectedsystems.metrics.BinaryDocumentSizeMetricsLogger;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.type.cdt.HttpFormPart;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryDocumentSizeMetricsLoggerImpl implements BinaryDocumentSizeMetricsLogger {
    private static final Logger LOG = LoggerFactory.getLogger(BinaryDocumentSizeMetricsLoggerImpl.class);
    private final HttpRequestParameterConverter httpRequestParameterConverter;
    private final LegacyServiceProvider legacyServiceProvider;
    private final ServiceContextProvider serviceContextProvider;
    private final HttpIntegrationDocumentProductMetricsLogger httpIntegrationDocumentProductMetricsLogger;

    /**
     * Only sizes strictly above this value trigger request logging; a size exactly equal to it
     * logs nothing.
     */
    public static final int BINARY_DOCUMENT_SIZE_LOGGING_THRESHOLD = 75000000;

    public BinaryDocumentSizeMetricsLoggerImpl(HttpRequestParameterConverter httpRequestParameterConverter, LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider,HttpIntegrationDocumentProductMetricsLogger httpIntegrationDocumentProductMetricsLogger) {
        this.httpRequestParameterConverter = httpRequestParameterConverter;
        this.legacyServiceProvider = legacyServiceProvider;
        this.serviceContextProvider = serviceContextProvider;
        this.httpIntegrationDocumentProductMetricsLogger = httpIntegrationDocumentProductMetricsLogger;
    }

    /**
     * Log large binary document request metrics if the request meets a certain threshold.
     * @param parameters the request parameters
     * @param diagnostic for logging data
     * */
    @Override
    public void logLargeBinaryDocRequestMetrics(Dictionary parameters, Diagnostic diagnostic) {
        // These three steps run before the try block, so a failure while reading or casting the
        // content type reaches the caller instead of being logged at debug level.
        Value parametersContentTypeValue = parameters.getDevariantValue("contentType");
        // The string cast needs a session, which here carries the locale and time zone of the
        // current service context.
        Session session = new SessionImpl(serviceContextProvider.get().getLocale(), serviceContextProvider.get().getTimeZone());
        String paramsContentType = (String) Type.STRING.castStorage(parametersContentTypeValue, session);
        try {
            if (HttpContentTypeChoices.AUTO_DETECT.value().equals(paramsContentType)) {
                // An auto-detect body holds one document, whose id is cast to Long before its size
                // is looked up.
                Long id = (Long) httpRequestParameterConverter.retrieveDocumentBody(parameters).getDocument().getId();
                int documentSize = getDocumentSize(id);
                logIfSizeMeetsThreshold(documentSize, diagnostic);
            } else if (HttpContentTypeChoices.MULTIPART_FORM_DATA.value().equals(paramsContentType)) {
                // Part sizes are summed into a long. For example, two parts of 40000000 give
                // 80000000, which exceeds the threshold although neither part does alone.
                long totalSize = 0;
                List<HttpFormPart> parts = httpRequestParameterConverter.retrieveMultipartBody(parameters);
                for (HttpFormPart part : parts) {
                    int documentSize = getDocumentSize((Long) part.getDocumentValue().getDocument().getId());
                    totalSize += documentSize;
                }
                // An empty part list leaves the total at 0, which logs nothing.
                logIfSizeMeetsThreshold(totalSize, diagnostic);
            }
        } catch (Exception e) {
            // Exceptions from the converter, the content service or the casts inside the try are
            // caught here, so the request metrics step does not propagate them.
            LOG.debug("Encountered issues logging binary document size data", e);
        }
    }

    /**
     * Log large binary document response metrics when the response exceeded the binary document size limit.
     * @param result the API call result
     * @param diagnostic for logging data
     * */
    @Override
    public void logLargeBinaryDocResponseMetrics(Value<Dictionary> result, Diagnostic diagnostic) {
        // Logs only when the result exists and its binaryDoc75MbLimitExceeded entry equals
        // Value.TRUE; a missing entry or any other value logs nothing.
        if (result != null && Value.TRUE.equals(result.getValue().get("binaryDoc75MbLimitExceeded"))) {
            httpIntegrationDocumentProductMetricsLogger.logTimingForLargeBinaryDocResponses(diagnostic);
        }
    }

    /**
     * Reads the size of the current version of the content with this id; the service's checked
     * exceptions propagate to the try block in logLargeBinaryDocRequestMetrics.
     */
    private int getDocumentSize(long id) throws InvalidContentException, InvalidVersionException, PrivilegeException {
        return legacyServiceProvider.getContentService().getVersion(id, Content.VERSION_CURRENT).getSize();
    }

    /**
     * Takes a long so both a single document size and a multipart total can be checked.
     */
    private void logIfSizeMeetsThreshold(long size, Diagnostic diagnostic) {
        if (size > BINARY_DOCUMENT_SIZE_LOGGING_THRESHOLD) {
            httpIntegrationDocumentProductMetricsLogger.logTimingForLargeBinaryDocRequests(diagnostic);
        }
    }
}
