/*
 * Reads the Content-Type header value from an Apache response, and gives an empty Optional when
 * the header is absent.
 */
package com.torneno.connectedsystems.http.converter;

import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public final class HttpResponseUtils {
  static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";

  private HttpResponseUtils() {
  }


  /**
   * Only the first matching header is used, and getFirstHeader compares names without regard to
   * case.
   */
  public static Optional<String> getContentType(HttpResponse httpResponse){
    Optional<String> contentTypeHeader
      = Optional.ofNullable(httpResponse.getFirstHeader(CONTENT_TYPE_HEADER_NAME)).map(NameValuePair::getValue);
    return contentTypeHeader;
  }
}
