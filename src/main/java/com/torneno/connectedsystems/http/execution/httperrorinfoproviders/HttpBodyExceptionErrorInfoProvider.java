/*
 * Maps an exception raised while handling an HTTP body to error info by walking its cause chain.
 * If an HttpBodyException's cause is an HttpDocumentStorageException, that exception's own cause
 * sorts it into stream-size, virus, content-size, storage or generic cases. Several of these codes
 * are built from the integration type plus a suffix. A direct ContentTooLargeException cause gives
 * the responseStreamTooLarge code with the base endpoint. Any other exception gets the general
 * code with the endpoint stripped of query parameters. Some binary and base64 branches also record
 * product metrics before building the info.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.exception.HttpBodyException;
import com.torneno.connectedsystems.http.exception.HttpDocumentStorageException;
import com.torneno.connectedsystems.http.exception.HttpStreamTooLargeException;
import com.torneno.connectedsystems.http.exception.IntegrationType;
import com.torneno.connectedsystems.http.execution.URIHelper;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.documentwriting.exceptions.BinaryContentTooLargeException;
import com.torneno.documentwriting.exceptions.ContentTooLargeException;
import com.torneno.documentwriting.exceptions.DocumentStorageException;
import com.torneno.documentwriting.exceptions.VirusFoundIOException;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

public class HttpBodyExceptionErrorInfoProvider implements HttpErrorInfoProvider{

    private final ServiceContextProvider contextProvider;

    /**
     * These suffixes are appended to an integration type string to form bundle error codes.
     */
    private final static String RESPONSE_STREAM_TOO_LARGE_SUFFIX = "ResponseStreamTooLarge";
    private final static String FOLDER_PRIVILEGE_EXCEPTION_SUFFIX = "DocumentFolderViewerPrivilegeException";
    private final static String GENERAL_EXCEPTION_SUFFIX = "DocumentGenericException";

    public HttpBodyExceptionErrorInfoProvider(ServiceContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public HttpErrorInfo getHttpErrorInfo(String endpointWithQueryParams, Exception e) {
        ServiceContext sc = contextProvider.get();
        // Both endpoint forms are computed up front, though each branch uses at most one.
        String originalEndpointWithPort = URIHelper.buildBaseEndpoint(endpointWithQueryParams);
        String strippedEndpoint = URIHelper.stripEndpointQueryParameters(endpointWithQueryParams);

        if (e instanceof HttpBodyException) {
            // Only the direct cause is checked here; the next level of cause is sorted in
            // handleHttpDocumentStorageException.
            Throwable httpBodyExceptionCause = e.getCause();

            if (httpBodyExceptionCause instanceof HttpDocumentStorageException) {
                return handleHttpDocumentStorageException((HttpDocumentStorageException) httpBodyExceptionCause, sc);
            } else if (httpBodyExceptionCause instanceof ContentTooLargeException) {
                return new HttpErrorInfo(sc, "responseStreamTooLarge", new String[]{originalEndpointWithPort}, e);
            }
        }

        // Reached for non-body exceptions and for body exceptions with any other cause, including
        // null.
        return new HttpErrorInfo(sc, "general", new String[]{strippedEndpoint}, e);
    }

    private HttpErrorInfo handleHttpDocumentStorageException(
            HttpDocumentStorageException httpDocumentStorageException, ServiceContext sc) {

        // The first matching instanceof branch wins, so the order of the checks decides the code
        // when a cause fits more than one type.
        Throwable httpDocStorageExceptionCause = httpDocumentStorageException.getCause();

        if (httpDocStorageExceptionCause instanceof HttpStreamTooLargeException) {
            return getHttpStreamTooLargeErrorInfo(httpDocumentStorageException);
        } else if (httpDocStorageExceptionCause instanceof VirusFoundIOException) {
            // Virus results pass no tokens and no exception, so the detail is the no-details text.
            return new HttpErrorInfo(sc, "virusFound", new String[]{});
        } else if (httpDocStorageExceptionCause instanceof ContentTooLargeException) {
            ContentTooLargeException contentTooLargeException = (ContentTooLargeException) httpDocStorageExceptionCause;
            return getContentTooLargeErrorInfo(httpDocumentStorageException, contentTooLargeException);
        } else if (httpDocStorageExceptionCause instanceof DocumentStorageException) {
            DocumentStorageException documentStorageException = (DocumentStorageException) httpDocStorageExceptionCause;
            return getDocumentStorageErrorInfo(documentStorageException, httpDocumentStorageException.getIntegrationType());
        } else {
            // Fall through generic exception
            String errorCode = httpDocumentStorageException.getIntegrationTypeAsString() + GENERAL_EXCEPTION_SUFFIX;
            return new HttpErrorInfo(contextProvider.get(), errorCode, null);
        }
    }

    /**
     * For a BINARY type the cause is cast to BinaryContentTooLargeException, and its megabyte
     * limit becomes the only message token.
     */
    private HttpErrorInfo getHttpStreamTooLargeErrorInfo(HttpDocumentStorageException httpDocStorageException) {
        String errorCode = httpDocStorageException.getIntegrationTypeAsString() + RESPONSE_STREAM_TOO_LARGE_SUFFIX;
        if (httpDocStorageException.getIntegrationType() == IntegrationType.BINARY) {
            BinaryContentTooLargeException binaryContentTooLargeException = (BinaryContentTooLargeException) httpDocStorageException.getCause();
            return new HttpErrorInfo(contextProvider.get(), errorCode,
                    new Object[]{binaryContentTooLargeException.getMegabytesLimit()}, (Exception) null);
        }
        // The cast to Exception picks the exception-taking constructor over the guidance-token
        // one, because a bare null would be ambiguous between them.
        return new HttpErrorInfo(contextProvider.get(), errorCode, null, (Exception) null);
    }

    /**
     * Picks a code for each integration type; only binary supplies a token, its megabyte limit,
     * and every branch keeps the exception for the detail text.
     */
    private HttpErrorInfo getContentTooLargeErrorInfo(HttpDocumentStorageException httpDocStorageException, Exception exception) {
        if (httpDocStorageException.getIntegrationType() == IntegrationType.BINARY) {
            // A binary failure is counted both as a general binary error and as a size-limit
            // breach.
            HttpIntegrationProductMetricsLogger.logIntegrationBinaryError();
            HttpIntegrationProductMetricsLogger.logIntegrationBinaryDocSizeLimitExceeded();
            BinaryContentTooLargeException binaryContentTooLargeException = (BinaryContentTooLargeException) exception;
            return new HttpErrorInfo(contextProvider.get(), "binaryResponseStreamTooLarge",
                    new Object[]{binaryContentTooLargeException.getMegabytesLimit()}, exception);
        } else if (httpDocStorageException.getIntegrationType() == IntegrationType.BASE64) {
            HttpIntegrationProductMetricsLogger.logIntegrationReceiveBase64DocSizeLimitExceeded();
            return new HttpErrorInfo(contextProvider.get(), "base64ResponseStreamTooLarge", null, exception);
        } else {
            return new HttpErrorInfo(contextProvider.get(), "responseStreamTooLarge", null, exception);
        }
    }

    private HttpErrorInfo getDocumentStorageErrorInfo(DocumentStorageException documentStorageException, IntegrationType integrationType) {
        String errorCode;
        Throwable documentWriterExceptionCause = documentStorageException.getCause();
        // Binary storage failures are counted before the code is chosen.
        if (IntegrationType.BINARY.equals(integrationType)) { HttpIntegrationProductMetricsLogger.logIntegrationBinaryError(); }

        if (documentWriterExceptionCause instanceof PrivilegeException) {
            // The privilege code has no integration type prefix, so all types share it.
            errorCode = FOLDER_PRIVILEGE_EXCEPTION_SUFFIX;
            return new HttpErrorInfo(contextProvider.get(), errorCode, null);
        } else {
            // The enum name is lower-cased, so BINARY gives binaryDocumentGenericException.
            errorCode = integrationType.name().toLowerCase() + GENERAL_EXCEPTION_SUFFIX;
            return new HttpErrorInfo(contextProvider.get(), errorCode, null);
        }
    }
}
