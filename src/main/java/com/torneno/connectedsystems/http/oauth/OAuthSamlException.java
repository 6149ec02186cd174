/*
 * Pairs each failure with a Code, so callers can branch on getCode instead of parsing the message.
 * Both constructors are private, so each instance comes from one of the five static factories, and
 * each factory fixes a single Code. Four factories also keep the causing exception;
 * errorGettingConnectedSystem takes only a message.
 */
package com.torneno.connectedsystems.http.oauth;

import java.util.Objects;

/**
 * Exception class for saml bearer assertion authorization grant functionality under oauth. Provides
 * factory initializers for different kinds of exceptions as well as getting the exception code
 * associated with the error.
 */
public final class OAuthSamlException extends Exception {
  /**
   * One constant per factory method below; getCode returns the constant that the factory set.
   */
  public enum Code {
    ERROR_RETRIEVING_ACCESS_TOKEN,
    ERROR_PERSISTING_ACCESS_TOKEN,
    ERROR_GETTING_CONNECTED_SYSTEM,
    ERROR_GETTING_OAUTH_CONFIGURATION,
    ERROR_RETRIEVING_CONNECTED_SYSTEMS
  };

  private final Code code;

  private OAuthSamlException(Code code, String message) {
    super(message);
    this.code = code;
  }

  private OAuthSamlException(Code code, String message, Exception exception) {
    super(message, exception);
    this.code = code;
  }

  public static OAuthSamlException errorRetrievingAccessToken(
      String message, Exception exception) {
    return new OAuthSamlException(
        Code.ERROR_RETRIEVING_ACCESS_TOKEN, message, exception);
  }

  public static OAuthSamlException errorPersistingAccessToken(
      String message, Exception exception) {
    return new OAuthSamlException(
        Code.ERROR_PERSISTING_ACCESS_TOKEN, message, exception);
  }

  /**
   * The only factory without a cause, so getCause on the result returns null.
   */
  public static OAuthSamlException errorGettingConnectedSystem(
      String message) {
    return new OAuthSamlException(
        Code.ERROR_GETTING_CONNECTED_SYSTEM, message);
  }

  public static OAuthSamlException errorGettingOAuthConfiguration(
      String message, Exception exception) {
    return new OAuthSamlException(
        Code.ERROR_GETTING_OAUTH_CONFIGURATION, message, exception);
  }

  public static OAuthSamlException errorRetrievingAllConnectedSystems(
      String message, Exception exception) {
    return new OAuthSamlException(
        Code.ERROR_RETRIEVING_CONNECTED_SYSTEMS, message, exception);
  }

  public Code getCode() {
    return this.code;
  }

  /**
   * Only the code is compared: errorPersistingAccessToken("a", x) equals
   * errorPersistingAccessToken("b", y) even though the messages and causes differ.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OAuthSamlException that = (OAuthSamlException) o;
    return Objects.equals(this.code, that.code);
  }

  @Override
  public int hashCode() {
    // Hashes the code alone, which keeps it consistent with equals.
    return Objects.hash(this.code);
  }
}
