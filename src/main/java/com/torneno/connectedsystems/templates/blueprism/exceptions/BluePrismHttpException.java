/*
 * Checked exceptions that carry the status line of an HTTP response.
 */
package com.torneno.connectedsystems.templates.blueprism.exceptions;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class BluePrismHttpException extends Exception {

  /**
   * Transient, so Java serialization skips the status line and getStatusLine returns null after
   * deserialization.
   */
  private final transient StatusLine statusLine;

  public BluePrismHttpException(StatusLine statusLine) {
    this.statusLine = statusLine;
  }

  public StatusLine getStatusLine() {
    return this.statusLine;
  }

  /**
   * Keeps only the status line; the response body and headers are dropped.
   */
  public static BluePrismHttpException create(HttpResponse bluePrismHttpResponse) {
    StatusLine statusLine = bluePrismHttpResponse.getStatusLine();
    return new BluePrismHttpException(statusLine);
  }
}
