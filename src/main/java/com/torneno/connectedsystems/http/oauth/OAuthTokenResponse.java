package com.torneno.connectedsystems.http.oauth;

import com.torneno.core.expr.portable.string.Strings;

import java.io.Serializable;
import java.util.Objects;

/**
 * Class representing all information returned in the token response for an OAuth
 * authorization grant.
 *
 */
public class OAuthTokenResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accessToken;
    private String tokenType;
    /**
     * Kept as the raw string and handed unparsed to persistToken.
     */
    private String expiresIn;
    private String refreshToken;
    private String error;
    private String errorDescription;
    private String errorUri;

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @param accessToken the accessToken to set
     */
    public OAuthTokenResponse setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    /**
     * @return the tokenType
     */
    public String getTokenType() {
        return tokenType;
    }

    /**
     * @param tokenType the tokenType to set
     */
    public OAuthTokenResponse setTokenType(String tokenType) {
        this.tokenType = tokenType;
        return this;
    }

    /**
     * @return the expiresIn
     */
    public String getExpiresIn() {
        return expiresIn;
    }

    /**
     * @param expiresIn the expiresIn to set
     */
    public OAuthTokenResponse setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
        return this;
    }

    /**
     * @return the refreshToken
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * @param refreshToken the refreshToken to set
     */
    public OAuthTokenResponse setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    /**
     * @return the error
     */
    public String getError() {
        return error;
    }

    /**
     * @param error the error to set
     */
    public OAuthTokenResponse setError(String error) {
        this.error = error;
        return this;
    }

    /**
     * @return true if there was no error back from the call
     */
    public boolean isSuccess() {
        // Success depends only on error being null or empty; a response with no error and no
        // access token still counts as success.
        return Strings.isNullOrEmpty(this.error);
    }

    /**
     * @return the error description
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * @param errorDescription the error description to set
     */
    public OAuthTokenResponse setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
        return this;
    }

    /**
     * @return the error uri
     */
    public String getErrorUri() {
        return errorUri;
    }

    /**
     * @param errorUri the errorUri to set
     */
    public OAuthTokenResponse setErrorUri(String errorUri) {
        this.errorUri = errorUri;
        return this;
    }

    @Override
    public String toString() {
        return "OAuthTokenResponse{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenType='" + tokenType + '\'' +
                ", expiresIn='" + expiresIn + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", error='" + error + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                ", errorUri='" + errorUri + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OAuthTokenResponse that = (OAuthTokenResponse) o;
        // Equality compares all seven fields; a new field must be added here and to hashCode
        // together.
        return Objects.equals(accessToken, that.accessToken) &&
                Objects.equals(tokenType, that.tokenType) &&
                Objects.equals(expiresIn, that.expiresIn) &&
                Objects.equals(refreshToken, that.refreshToken) &&
                Objects.equals(error, that.error) &&
                Objects.equals(errorDescription, that.errorDescription) &&
                Objects.equals(errorUri, that.errorUri);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal responses hash alike.
        return Objects.hash(accessToken, tokenType, expiresIn, refreshToken, error, errorDescription, errorUri);
    }
}
