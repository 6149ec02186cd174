/*
 * Status-code exception for an unauthorized response that also records which credential scheme was
 * sent and which scheme the server challenged with. Each is taken as the first space-separated
 * word of its header value.
 */
package com.torneno.connectedsystems.http.exception;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class HttpUnauthorizedException extends HttpStatusCodeException {
    private final String credentialType;
    private final String challengeType;

    public HttpUnauthorizedException(String key, String statusLine, CredentialsProvider credentials, String credentialHeaderValue, String challengeHeaderValue, String authType) {
        super(key, statusLine, authType);
        this.credentialType = determineCredentialType(credentialHeaderValue, credentials);
        // Both header values must be non-null, since getFirstWord splits them directly; for
        // "Bearer abc" the challenge type is "Bearer".
        this.challengeType = getFirstWord(challengeHeaderValue);

    }

    public String getCredentialType() {
        return this.credentialType;
    }

    public String getChallengeType() {
        return this.challengeType;
    }

    private String determineCredentialTypeFromCredentials(CredentialsProvider credentials) {
        if (credentials instanceof BasicCredentialsProvider) {
            return "Basic";
        } else {
            return "";
        }
    }

    private String determineCredentialType(String credentialsHeader, CredentialsProvider credentials) {
        String authenticationType = getFirstWord(credentialsHeader);

        // A blank first word, as from "" or " Basic", falls back to the provider: a
        // BasicCredentialsProvider gives "Basic", anything else an empty string.
        if (StringUtils.isBlank(authenticationType)) {
            authenticationType = determineCredentialTypeFromCredentials(credentials);
        }
        return authenticationType;
    }

    private String getFirstWord(String value) {
        return value.split(" ")[0];
    }
}
