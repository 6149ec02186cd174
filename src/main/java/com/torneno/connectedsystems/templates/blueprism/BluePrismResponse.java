/*
 * Carries the result of one call: the HTTP response, the body text, and either a result map or an
 * exception, depending on which constructor is used.
 */
package com.torneno.connectedsystems.templates.blueprism;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;

public class BluePrismResponse {

	private HttpResponse httpResponse;
	private String entityString;
	private Exception exception;
	private Map<String, Object> resultMap;

	public BluePrismResponse(HttpResponse httpResponse, String entityString, Map<String, Object> resultMap) {
		this.httpResponse = httpResponse;
		this.entityString = entityString;
		this.resultMap = resultMap;
	}

	public BluePrismResponse(HttpResponse httpResponse, String entityString, Exception exception) {
		this.httpResponse = httpResponse;
		this.entityString = entityString;
		this.exception = exception;
	}

	/**
	 * The exception decides the outcome, even when a response and body are also present.
	 */
	public boolean isError() {
		return exception != null;
	}

	/**
	 * An empty string stands in when no response was received, for example after a connection
	 * failure.
	 */
	public String getStatusLine() {
		if (httpResponse == null) {
			return "";
		}
		return httpResponse.getStatusLine().toString();
	}

	public Exception getException() {
		return exception;
	}

	public ContentType getContentType() {
		// getOrDefault falls back to a default content type when the entity declares none.
		return ContentType.getOrDefault(httpResponse.getEntity());
	}

	public String getEntityString() {
		return entityString;
	}

	public Header[] getAllHeaders() {
		// An empty array lets callers loop without a null check when no response exists.
		if (httpResponse == null) {
			return new Header[0];
		}
		return httpResponse.getAllHeaders();
	}

	public Map<String, Object> getResultMap() {
		return resultMap;
	}

}
