/*
 * Checked exception carrying an HTTP response's status line and body text, which the error
 * factories read to choose and fill in error messages.
 */
package com.torneno.connectedsystems.templateframework.templates.shared;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

public class HttpException extends Exception {
    private StatusLine statusLine;
    private String body;

    public HttpException(StatusLine statusLine, String body) {
        this.statusLine = statusLine;
        this.body = body;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public String getBody() {
        return body;
    }

    /**
     * Reads the entire response entity into a string with EntityUtils, consuming it; an
     * IOException during the read propagates to the caller.
     */
    public static HttpException create(HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        String body = EntityUtils.toString(response.getEntity());
        return new HttpException(statusLine, body);
    }
}
