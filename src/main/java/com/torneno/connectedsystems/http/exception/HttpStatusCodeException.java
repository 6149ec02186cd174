/*
 * Checked exception for an HTTP error status that uses the status line as its message. It keeps a
 * message key, message and guidance token arrays, and the auth type. The shorter constructors fill
 * missing arrays with empty ones and a missing auth type with an empty string.
 */
package com.torneno.connectedsystems.http.exception;

/**
 * Exception for HTTP error status codes, carrying a message key, message and guidance tokens,
 * and the auth type in use.
 */
public class HttpStatusCodeException extends Exception {
    private final String key;

    private final String[] messageTokens;

    private final String[] guidanceTokens;

    private final String authType;

    public HttpStatusCodeException(String key, String statusLine, String[] messageTokens, String[] guidanceTokens, String authType) {
        super(statusLine);
        this.key = key;
        // Arrays are cloned on the way in and out so callers cannot change the stored tokens; a
        // null array throws here.
        this.messageTokens = messageTokens.clone();
        this.guidanceTokens = guidanceTokens.clone();
        // A null auth type is stored as an empty string, so getAuthType never returns null.
        if (authType == null) {
            this.authType = "";
        } else {
            this.authType = authType;
        }
    }

    public HttpStatusCodeException(String key, String statusLine) {
        this(key, statusLine, new String[]{}, new String[]{}, "");
    }

    public HttpStatusCodeException(String key, String statusLine, String authType) {
        this(key, statusLine, new String[]{}, new String[]{}, authType);
    }

    public HttpStatusCodeException(String key, String statusLine, String[] messageTokens) {
        this(key, statusLine, messageTokens, new String[]{}, "");
    }

    public String[] getMessageTokens() {
        return this.messageTokens.clone();
    }

    public String[] getGuidanceTokens() {
        return this.guidanceTokens.clone();
    }

    public String getKey() {
        return this.key;
    }

    public String getAuthType() {
        return this.authType;
    }
}
