/*
 * Enumerates content-type choices, each holding a fixed string that value() returns; three are
 * MIME types, the others carry other strings.
 */
package com.torneno.connectedsystems.http;

public enum HttpContentTypeChoices {
  APPLICATION_JSON("application/json"),
  APPLICATION_XML("application/xml"),
  TEXT_PLAIN("text/plain"),
  MULTIPART_FORM_DATA("multipart/form-data - talsatra_internal"),
  AUTO_DETECT("auto-detect");

  private final String value;

  HttpContentTypeChoices(String v) {
    value = v;
  }

  public String value() {
    return value;
  }
}
