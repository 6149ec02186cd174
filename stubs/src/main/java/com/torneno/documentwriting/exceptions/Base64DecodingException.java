// Stand-in for the platform's document-writing library: a failure while writing a document.
package com.torneno.documentwriting.exceptions;

public class Base64DecodingException extends DocumentStreamException {
  public Base64DecodingException(String message) {
    super(message);
  }

  public Base64DecodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
