/*
 * Converts a 401 exception into error info by comparing the server's challenge type with the
 * credential type that was sent and the configured auth type. determine401ChallengeCode picks the
 * message key, and the caller then picks the tokens: the full endpoint for the general code, none
 * for an unsupported challenge with no challenge type, and otherwise the challenge and credential
 * types.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.exception.HttpUnauthorizedException;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

public class HttpUnauthorizedExceptionErrorInfoProvider implements HttpErrorInfoProvider {

  private final ServiceContextProvider contextProvider;

  public HttpUnauthorizedExceptionErrorInfoProvider(ServiceContextProvider contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HttpErrorInfo getHttpErrorInfo(String endpoint, Exception e) {
    ServiceContext sc = contextProvider.get();
    if (e instanceof HttpUnauthorizedException) {
      return getHttpErrorInfoFromHttpUnauthorizedException(sc, endpoint, (HttpUnauthorizedException) e);
    } else {
      throw new IllegalArgumentException("Exception e should always be an instance of HttpUnauthorizedException");
    }
  }

  private HttpErrorInfo getHttpErrorInfoFromHttpUnauthorizedException(ServiceContext sc, String endpoint, HttpUnauthorizedException e) {
    String typeOfHttp401Code = determine401ChallengeCode(e);
    if (typeOfHttp401Code.equals(GENERAL_ERROR_CODE)) {
      // The general code is the only one whose token is the endpoint, and it is given in full, not
      // as a base endpoint.
      return new HttpErrorInfo(sc, GENERAL_ERROR_CODE, new String[] { endpoint }, e);
    }
    else if (typeOfHttp401Code.equals(UNAUTHORIZED_UNSUPPORTED_CODE) && (e.getChallengeType() == null || e.getChallengeType().isEmpty())) {
      // An unsupported challenge without a challenge type gets a different message with no tokens.
      return new HttpErrorInfo(sc, UNAUTHORIZED_UNSPECIFIED_CODE, null, e);
    }
    else {
      // The message and guidance tokens are the same pair: challenge type first, then credential
      // type.
      return new HttpErrorInfo(
          sc,
          typeOfHttp401Code,
          new String[] { e.getChallengeType(), e.getCredentialType() },
          new String[] { e.getChallengeType(), e.getCredentialType() },
          e
      );
    }
  }

  /**
   * The checks run in this order and the first match wins. Examples: a Basic challenge with Basic
   * credentials gives the incorrect code; challenge Digest with authType API Key gives the API key
   * code; a Basic challenge with an empty credential gives the none code; a Basic challenge with
   * an OAuth credential gives the mismatch code.
   */
  private String determine401ChallengeCode(HttpUnauthorizedException e) {
    boolean isRequestingSupportedType = SUPPORTED_AUTHENTICATION_TYPES.contains(e.getChallengeType());
    boolean challengeIsBasic = e.getChallengeType().equals(AUTH_TYPE_BASIC);
    boolean challengeIsOAuth = e.getChallengeType().equals(AUTH_TYPE_OAUTH) || e.getChallengeType().equals(AUTH_TYPE_BEARER);
    boolean credentialIsEmpty = e.getCredentialType().isEmpty();
    boolean credentialIsBasic = e.getCredentialType().equals(AUTH_TYPE_BASIC);
    boolean authTypesEqual = e.getCredentialType().equals(e.getChallengeType());
    String authType = e.getAuthType();

    // An OAuth or Bearer challenge answered with Basic or no authentication gets its own error
    if (challengeIsOAuth) {
      if (!credentialIsBasic && !authType.equals("None")) { // User didn't pick Basic or None
        // Example: challenge Bearer with an empty credential and authType OAuth gives the
        // missing-token code, while a non-empty credential that is not Basic gives the
        // invalid-token code.
        return credentialIsEmpty ? UNAUTHORIZED_OAUTH_MISSING_TOKEN : UNAUTHORIZED_OAUTH_INVALID_TOKEN;
      }
      return UNAUTHORIZED_AUTH_TYPE_BASIC_OR_NONE;
    }
    // Basic challenge answered with Basic credentials means the credentials were wrong
    else if (challengeIsBasic && credentialIsBasic) {
      return UNAUTHORIZED_INCORRECT_CODE;
    }
    else if (!isRequestingSupportedType && "API Key".equals(authType)) {
      return UNAUTHORIZED_API_CODE;
    }
    else if (!isRequestingSupportedType) {
      return UNAUTHORIZED_UNSUPPORTED_CODE;
    }
    else if (credentialIsEmpty) {
      return UNAUTHORIZED_NONE_CODE;
    }
    else if (!authTypesEqual) {
      return UNAUTHORIZED_MISMATCH_CODE;
    }
    return GENERAL_ERROR_CODE;
  }
}
