/*
 * Turns an exception from a connection test or call into a TestConnectionResult holding a
 * localized message. getTestConnectionError checks the exception type in a fixed order, and the
 * first match wins. For HTTP errors it then switches on the status code. Some messages include
 * details taken from the exception: a status code, the full status line, a size in MB, or the
 * class name and message. getErrorMessage reuses the same mapping to get only the message text.
 * Each message key is resolved through a BluePrismLocalizer built for the given locale.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templates.blueprism.action.MissingWsdlException;
import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismHttpException;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.HtmlParseException;

import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.jdom2.JDOMException;

public class BluePrismConnectionErrorFactory {

    private final BluePrismLocalizer bluePrismLocalizer;

    public BluePrismConnectionErrorFactory(Locale locale) {
        this.bluePrismLocalizer = new BluePrismLocalizer(locale);
    }

    /**
     * The order of checks matters because the first instanceof that matches decides the message.
     * Any type not listed falls through to the generic default error.
     */
    public TestConnectionResult getTestConnectionError(Exception exception) {
        if (exception instanceof BluePrismHttpException) {
            BluePrismHttpException bluePrismHttpException = (BluePrismHttpException) exception;
            // 404 gets the same host-unavailable message as an unknown host, 407 means bad proxy
            // credentials, and 408 a response timeout. Any other code, such as 500, is reported
            // with its full status line.
            switch (bluePrismHttpException.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_NOT_FOUND:
                    return getHostUrlUnavailableError();
                case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                    return getInvalidProxyCredentialsConfiguration();
                case HttpStatus.SC_REQUEST_TIMEOUT:
                    return getHttpResponseTimeoutError();
                default:
                    return getUnhandledHttpError(bluePrismHttpException);
            }
        } else if (exception instanceof UnknownHostException) {
            return getHostUrlUnavailableError();
        } else if (exception instanceof ConnectionPoolTimeoutException ||
            exception instanceof ConnectTimeoutException) {
            return getConnectionTimeoutError();
        } else if (exception instanceof HttpHostConnectException) {
            return getInvalidProxyHostConfiguration();
        } else if (exception instanceof SocketTimeoutException) {
            return getSocketTimeoutError();
        } else if (exception instanceof URISyntaxException) {
            return getHostUrlIllegalCharacterError();
        } else if (exception instanceof JDOMException) {
            return getHostUrlInvalidContent();
        } else if (exception instanceof HtmlParseException) {
            return getHtmlParseException();
        } else if (exception instanceof MissingWsdlException) {
            return getMissingWsdlException((MissingWsdlException) exception);
        } else if (exception instanceof ResponseSizeException) {
            return getResponseSizeException((ResponseSizeException) exception);
        } else {
            return getUnhandledDefaultError(exception);
        }
    }

    /**
     * Returns only the message text of the mapped result, for callers that report a string instead
     * of a TestConnectionResult.
     */
    public String getErrorMessage(Exception e) {
        TestConnectionResult result = getTestConnectionError(e);
        return result.getIntegrationErrorMessage();
    }

    private TestConnectionResult getMissingWsdlException(MissingWsdlException e) {
        // The HTTP status code carried by the exception is passed as a message argument, for
        // example 404.
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.missingWsdlException", e.getStatusCode()));
    }

    private TestConnectionResult getHostUrlIllegalCharacterError() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.hostUrlIllegalCharacters"));
    }

    private TestConnectionResult getHostUrlUnavailableError() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.hostUrlUnavailable"));
    }

    private TestConnectionResult getHostUrlInvalidContent() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.hostUrlInvalidContent"));
    }

    private TestConnectionResult getHttpResponseTimeoutError() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.timeout"));
    }

    private TestConnectionResult getConnectionTimeoutError() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.connectionTimeout"));
    }

    private TestConnectionResult getSocketTimeoutError() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.socketTimeout"));
    }

    private TestConnectionResult getInvalidProxyHostConfiguration() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.invalidProxy"));
    }

    private TestConnectionResult getInvalidProxyCredentialsConfiguration() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.invalidProxyCreds"));
    }

    private TestConnectionResult getUnhandledHttpError(BluePrismHttpException exception) {
        // The status line's toString, for example "HTTP/1.1 500 Internal Server Error", is
        // inserted into the message.
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.unhandledHttpException", exception.getStatusLine().toString()));
    }

    private TestConnectionResult getHtmlParseException() {
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.htmlParse"));
    }

    private TestConnectionResult getResponseSizeException(ResponseSizeException e) {
        // The size in MB carried by the exception is inserted into the message.
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.responseSize.title", e.getSizeInMB()));
    }

    private TestConnectionResult getUnhandledDefaultError(Exception exception) {
        // Class.toString adds a "class " prefix, so the detail reads like "class
        // java.lang.IllegalArgumentException: <message>".
        return TestConnectionResult.error(bluePrismLocalizer.getText("error.connection.defaultConnectionException", exception.getClass().toString() + ": " + exception.getMessage()));
    }
}
