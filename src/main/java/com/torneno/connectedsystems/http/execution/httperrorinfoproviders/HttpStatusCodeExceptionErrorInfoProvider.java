/*
 * Converts status-code exceptions into error info, taking the message key, the message tokens and
 * the guidance tokens from the exception. The key is rewritten only for AWS Signature V4 requests,
 * by a public static helper that callers can also use on its own without building error info.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.exception.HttpStatusCodeException;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.collect.ImmutableSet;

public class HttpStatusCodeExceptionErrorInfoProvider implements HttpErrorInfoProvider {
  public static final String HTTP_403 = "http403";
  public static final String HTTP_400 = "http400";

  private final ServiceContextProvider contextProvider;
  private static final String AWS4_HTTP_ERROR_SUFFIX = "AWSSignatureV4";
  /**
   * Only these two keys have AWS Signature V4 variants, and every other key passes through
   * unchanged.
   */
  private static final ImmutableSet<String> AWS4_OVERRIDE_ERRORS = ImmutableSet.of(HTTP_403, HTTP_400);

  public HttpStatusCodeExceptionErrorInfoProvider(ServiceContextProvider contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HttpErrorInfo getHttpErrorInfo(String endpoint, Exception e) {
    ServiceContext sc = contextProvider.get();

    if (e instanceof HttpStatusCodeException) {
      return getHttpErrorInfoFromHttpStatusCodeException(sc, (HttpStatusCodeException) e);
    } else {
      // If this provider is registered for any other exception class, every such call fails here.
      throw new IllegalArgumentException("Exception e should always be an instance of HttpStatusCodeException");
    }
  }

  // For AWS Signature V4 requests, the http403 and http400 keys are replaced by
  // their variants suffixed with AWSSignatureV4.
  private HttpErrorInfo getHttpErrorInfoFromHttpStatusCodeException(ServiceContext sc, HttpStatusCodeException e) {
    String key = getHttpStatusCodeErrorKey(e.getKey(), e.getAuthType());
    return new HttpErrorInfo(sc, key, e.getMessageTokens(), e.getGuidanceTokens(), e);
  }

  /**
   * Example: key http403 with authType "AWS Signature V4" returns http403AWSSignatureV4. Key
   * http404, or a null authType, returns the key unchanged, since equals on the literal is false
   * for null.
   */
  public static String getHttpStatusCodeErrorKey(String key, String authType) {
    return "AWS Signature V4".equals(authType) && AWS4_OVERRIDE_ERRORS.contains(key) ?
        (key + AWS4_HTTP_ERROR_SUFFIX) :
        key;
  }
}
