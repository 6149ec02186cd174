/*
 * A checked exception that carries one of four error codes. Instances come only from the static
 * factory methods, and equality and hashing depend on the code alone.
 */
package com.torneno.connectedsystems.contracts;

import java.util.Objects;

/**
 * Exception class to handle CstOAuthTokenService exceptions
 */
public final class CstOAuthTokenServiceException extends Exception {

  public enum Code {
    REFRESH_TOKEN_NOT_FOUND_CODE,
    ACCESS_TOKEN_NOT_FOUND_CODE,
    REFRESH_RESULTED_IN_INVALID_TOKEN_CODE,
    UNABLE_TO_REFRESH_TOKEN_CODE
  }

  /**
   * This field is public and final, and getCode returns the same value.
   */
  public final Code errorCode;

  /**
   * The constructor is private, so every instance gets its code through a factory method. No
   * message or cause is set.
   */
  private CstOAuthTokenServiceException(Code code) {
    errorCode = code;
  }

  public static CstOAuthTokenServiceException RefreshTokenNotFound() {
    return new CstOAuthTokenServiceException(Code.REFRESH_TOKEN_NOT_FOUND_CODE);
  }

  public static CstOAuthTokenServiceException AccessTokenNotFound() {
    return new CstOAuthTokenServiceException(Code.ACCESS_TOKEN_NOT_FOUND_CODE);
  }

  public static CstOAuthTokenServiceException RefreshResultedInvalidToken() {
    return new CstOAuthTokenServiceException(Code.REFRESH_RESULTED_IN_INVALID_TOKEN_CODE);
  }

  public static CstOAuthTokenServiceException UnableToRefreshToken() {
    return new CstOAuthTokenServiceException(Code.UNABLE_TO_REFRESH_TOKEN_CODE);
  }

  public Code getCode() {
    return errorCode;
  }

  /**
   * Two instances with the same code are equal whatever their stack traces, so collections and
   * assertions treat them as interchangeable.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CstOAuthTokenServiceException that = (CstOAuthTokenServiceException) o;
    return Objects.equals(errorCode, that.errorCode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(errorCode);
  }
}
