/*
 * Turns exceptions raised while calling a Blue Prism service into IntegrationError values whose
 * title, message and detail are localized text. The caller builds one factory per locale and
 * passes each caught exception to getIntegrationError. That method chooses a case from the
 * exception's type, or from the HTTP status code for HTTP exceptions, and hands off to a private
 * builder. Each builder reads the localizer's entries for one key constant. A few builders instead
 * fill in the status line, the response size, the exception class or the raw exception message.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismHttpException;
import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismSoapFaultException;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.HtmlParseException;

import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.jdom2.JDOMException;

public class BluePrismIntegrationErrorFactory {

	/**
	 * Key prefixes for the localizer. Each builder reads a title, a message and a detail entry for
	 * one of these keys, so renaming a key means renaming its entries in the resource bundle too.
	 */
	public static final String ERROR_UNAUTHORIZED = "error.unauthorized";
	public static final String ERROR_NOT_FOUND = "error.notFound";
	public static final String ERROR_HTML_PARSE = "error.htmlParse";
	public static final String ERROR_TIMEOUT = "error.timeout";
	public static final String ERROR_CONNECTION_TIMEOUT = "error.connectionTimeout";
	public static final String ERROR_SOCKET_TIMEOUT = "error.socketTimeout";
	public static final String ERROR_INVALID_PROXY = "error.invalidProxy";
	public static final String ERROR_UNHANDLED_HTTP_EXCEPTION = "error.unhandledHttpException";
	public static final String ERROR_INVALID_HOST = "error.invalidHost";
	public static final String ERROR_SOAP_FAULT = "error.soapFault";
	public static final String ERROR_URI_SYNTAX = "error.uriSyntax";
	public static final String ERROR_CLIENT_PROTOCOL = "error.clientProtocol";
	public static final String ERROR_HOST_URL_INVALID_CONTENT = "error.hostUrlInvalidContent";
	public static final String ERROR_INVALID_PROXY_CREDS = "error.invalidProxyCreds";

	/**
	 * Made once in the constructor, so every error from one factory is in the same locale.
	 */
	private final BluePrismLocalizer bluePrismLocalizer;

	public BluePrismIntegrationErrorFactory(Locale locale){
		this.bluePrismLocalizer = new BluePrismLocalizer(locale);
	}

	/**
	 * The branches are tried from the top and the first match wins, so an exception type that is a
	 * subclass of another listed type must stay above it to get its own text. Anything unmatched
	 * falls to the generic error.
	 */
	public IntegrationError getIntegrationError(Exception exception){

		if (exception instanceof BluePrismHttpException){
			BluePrismHttpException bluePrismHttpException = (BluePrismHttpException)exception;

			// Only four status codes get dedicated text. For example, 401 gives the unauthorized
			// error and 407 gives the proxy-credentials error, not the proxy-host error.
			switch (bluePrismHttpException.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_UNAUTHORIZED:
				return getUnauthorizedError();
			case HttpStatus.SC_NOT_FOUND:
				return getNotFoundError();

			case HttpStatus.SC_REQUEST_TIMEOUT:
				return getHttpResponseTimeoutError();
			case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
				return getInvalidProxyCredentialsConfiguration();
			// Any other code, such as 500, keeps the whole status line so the user still sees the
			// code and reason.
			default:
				return getUnhandledHttpError(bluePrismHttpException);
			}

		} else if (exception instanceof BluePrismSoapFaultException) {
			// The fault text itself becomes the detail, not a localized entry.
			return getBluePrismSoapFaultError(exception.getMessage());
		} else if (exception instanceof HttpHostConnectException) {
			return getInvalidProxyHostConfiguration();
		} else if (exception instanceof UnknownHostException) {
			return getInvalidHostError();
		} else if (exception instanceof ConnectionPoolTimeoutException || exception instanceof ConnectTimeoutException) {
			return getConnectionTimeoutError();
		} else if (exception instanceof SocketTimeoutException) {
			return getSocketTimeoutError();
		} else if (exception instanceof URISyntaxException){
			return getURISyntaxError();
		} else if (exception instanceof ClientProtocolException) {
			return getClientProtocolError();
		}else if (exception instanceof JDOMException) {
			return getHostUrlInvalidContent();
		} else if (exception instanceof HtmlParseException) {
			return getHtmlParseException();
		} else if (exception instanceof ResponseSizeException) {
			return getResponseSizeException((ResponseSizeException) exception);
		} else {
			// Unknown exception types still produce an error rather than being rethrown.
			return getDefaultIntegrationError(exception);
		}
	}

	/**
	 * This builder and most of those below follow one pattern: the same key is looked up three
	 * times for title, message and detail.
	 */
	private IntegrationError getUnauthorizedError() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_UNAUTHORIZED))
				.message(bluePrismLocalizer.getMessage(ERROR_UNAUTHORIZED))
				.detail(bluePrismLocalizer.getDetail(ERROR_UNAUTHORIZED))
				.build();
	}

	private IntegrationError getNotFoundError() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_NOT_FOUND))
				.message(bluePrismLocalizer.getMessage(ERROR_NOT_FOUND))
				.detail(bluePrismLocalizer.getDetail(ERROR_NOT_FOUND))
				.build();
	}

	private IntegrationError getHttpResponseTimeoutError() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_TIMEOUT))
				.message(bluePrismLocalizer.getMessage(ERROR_TIMEOUT))
				.detail(bluePrismLocalizer.getDetail(ERROR_TIMEOUT))
				.build();
	}

	private IntegrationError getConnectionTimeoutError() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_CONNECTION_TIMEOUT))
				.message(bluePrismLocalizer.getMessage(ERROR_CONNECTION_TIMEOUT))
				.detail(bluePrismLocalizer.getDetail(ERROR_CONNECTION_TIMEOUT))
				.build();
	}

	private IntegrationError getSocketTimeoutError() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_SOCKET_TIMEOUT))
				.message(bluePrismLocalizer.getMessage(ERROR_SOCKET_TIMEOUT))
				.detail(bluePrismLocalizer.getDetail(ERROR_SOCKET_TIMEOUT))
				.build();
	}

	private IntegrationError getInvalidProxyHostConfiguration() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_INVALID_PROXY))
				.message(bluePrismLocalizer.getMessage(ERROR_INVALID_PROXY))
				.detail(bluePrismLocalizer.getDetail(ERROR_INVALID_PROXY))
				.build();
	}

	private IntegrationError getInvalidProxyCredentialsConfiguration() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_INVALID_PROXY_CREDS))
				.message(bluePrismLocalizer.getMessage(ERROR_INVALID_PROXY_CREDS))
				.detail(bluePrismLocalizer.getDetail(ERROR_INVALID_PROXY_CREDS))
				.build();
	}

	/**
	 * The message comes from getText with key plus ".message" and the status line as an argument,
	 * so the localized message can embed it.
	 */
	private IntegrationError getUnhandledHttpError(BluePrismHttpException exception) {
		StatusLine statusLine = exception.getStatusLine();
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_UNHANDLED_HTTP_EXCEPTION))
				.message(bluePrismLocalizer.getText(ERROR_UNHANDLED_HTTP_EXCEPTION + ".message", statusLine.toString()))
				.detail(bluePrismLocalizer.getDetail(ERROR_UNHANDLED_HTTP_EXCEPTION))
				.build();
	}

	private IntegrationError getInvalidHostError() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_INVALID_HOST))
				.message(bluePrismLocalizer.getMessage(ERROR_INVALID_HOST))
				.detail(bluePrismLocalizer.getDetail(ERROR_INVALID_HOST))
				.build();
	}

	/**
	 * Only the detail varies per call, and it carries the caller's fault text unchanged.
	 */
	private IntegrationError getBluePrismSoapFaultError(String soapFault) {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_SOAP_FAULT))
				.message(bluePrismLocalizer.getMessage(ERROR_SOAP_FAULT))
				.detail(soapFault)
				.build();
	}

	private IntegrationError getURISyntaxError() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_URI_SYNTAX))
				.message(bluePrismLocalizer.getMessage(ERROR_URI_SYNTAX))
				.detail(bluePrismLocalizer.getDetail(ERROR_URI_SYNTAX))
				.build();
	}

	private IntegrationError getClientProtocolError() {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_CLIENT_PROTOCOL))
				.message(bluePrismLocalizer.getMessage(ERROR_CLIENT_PROTOCOL))
				.detail(bluePrismLocalizer.getDetail(ERROR_CLIENT_PROTOCOL))
				.build();
	}

	private IntegrationError getHostUrlInvalidContent(){
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_HOST_URL_INVALID_CONTENT))
				.message(bluePrismLocalizer.getMessage(ERROR_HOST_URL_INVALID_CONTENT))
				.detail(bluePrismLocalizer.getDetail(ERROR_HOST_URL_INVALID_CONTENT))
				.build();
	}

	private IntegrationError getHtmlParseException(){
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle(ERROR_HTML_PARSE))
				.message(bluePrismLocalizer.getMessage(ERROR_HTML_PARSE))
				.detail(bluePrismLocalizer.getDetail(ERROR_HTML_PARSE))
				.build();
	}

	/**
	 * The size in MB is passed as a format argument to both the title and the message, while the
	 * detail is fixed text.
	 */
	private IntegrationError getResponseSizeException(ResponseSizeException responseSizeException){
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getText("error.responseSize.title", responseSizeException.getSizeInMB()))
				.message(bluePrismLocalizer.getText("error.responseSize.message", responseSizeException.getSizeInMB()))
				.detail(bluePrismLocalizer.getText("error.responseSize.detail"))
				.build();
	}

	/**
	 * The message is given the exception's class as text, for example "class java.io.IOException".
	 * The detail is the raw exception message, which may be null.
	 */
	private IntegrationError getDefaultIntegrationError(Exception exception) {
		return IntegrationError.builder()
				.title(bluePrismLocalizer.getTitle("error.defaultIntegration"))
				.message(bluePrismLocalizer.getText("error.defaultIntegration.message", exception.getClass().toString()))
				.detail(exception.getMessage())
				.build();
	}

}
