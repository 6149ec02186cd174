package com.torneno.connectedsystems.http.oauth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * Interface for retrieving OAuth tokens.
 *
 */
public interface OAuthTokenRetriever {
    /**
     * Retrieve a token using the authorization code grant flow.
     * @param oAuthConfiguration The OAuthConfiguration object to use.
     * @param authCode The authorization code.
     * @param encodedRedirectUri the redirect uri encoded.
     * @return The OAuth token information.
     */
    OAuthTokenResponse retrieveToken(OAuthConfiguration oAuthConfiguration,
                                     String authCode, String encodedRedirectUri)
            throws UnsupportedEncodingException;

    /**
     * Retrieve a token using the client credentials grant flow.
     * @param oAuthConfiguration The OAuthConfiguration object to use.
     * @return The OAuth token information.
     */
    OAuthTokenResponse retrieveSystemToken(OAuthConfiguration oAuthConfiguration)
            throws UnsupportedEncodingException;


    /**
     * Retrieve the token for Google SA access
     * @param gsaConfig The GSAConfiguration object to use.
     */
    OAuthTokenResponse retrieveGsaToken(GSAConfiguration gsaConfig)
            throws IOException,
                NoSuchAlgorithmException,
                InvalidKeySpecException;

    /**
     * Refresh an existing token.
     * @param oAuthConfiguration The OAuthConfiguration object to use.
     * @param refreshToken The refresh token to use.
     * @return The new OAuth token information.
     */
    OAuthTokenResponse refreshToken(OAuthConfiguration oAuthConfiguration,
                                    String refreshToken) throws UnsupportedEncodingException;

    /**
     * Refresh an existing SAML token.
     * @param oAuthConfiguration The OAuthConfiguration object to use.
     * @param samlAssertion Value of the assertion parameter
     * @return The new OAuth token information.
     */
    OAuthTokenResponse refreshSAMLToken(OAuthConfiguration oAuthConfiguration,
                                    String samlAssertion) throws UnsupportedEncodingException;

    /**
     * Refresh an existing OpenID Connect token.
     * @param oAuthConfiguration The OAuthConfiguration object to use.
     * @param refreshToken The refresh token to use.
     * @return The new OAuth token information.
     */
    OAuthTokenResponse refreshOpenIdConnectToken(OAuthConfiguration oAuthConfiguration,
                                    String refreshToken) throws UnsupportedEncodingException;

    /**
     * Retrieve a token using the SAML2 bearer assertion grant flow.
     * @param oAuthConfiguration The OAuthConfiguration object to use.
     * @param samlAssertion Value of the assertion parameter
     * @return The OAuth token information.
     */
    OAuthTokenResponse retrieveSAMLToken(OAuthConfiguration oAuthConfiguration,
                                     String samlAssertion) throws UnsupportedEncodingException;
}
