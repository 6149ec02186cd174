// Stand-in for the platform: the maker's auth library. Either an access token or the error that
// kept one from being got, once for the designer and once for the execution.
package com.talsatra.auth;

public class AuthorizationResponse<E> {
  private final String accessToken;
  private final E designError;
  private final E executionError;

  private AuthorizationResponse(String accessToken, E designError, E executionError) {
    this.accessToken = accessToken;
    this.designError = designError;
    this.executionError = executionError;
  }

  public static <E> AuthorizationResponse<E> success(String accessToken) {
    return new AuthorizationResponse<>(accessToken, null, null);
  }

  public static <E> AuthorizationResponse<E> error(E designError, E executionError) {
    return new AuthorizationResponse<>(null, designError, executionError);
  }

  public boolean isSuccess() {
    return accessToken != null;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public E getDesignError() {
    return designError;
  }

  public E getExecutionError() {
    return executionError;
  }
}
