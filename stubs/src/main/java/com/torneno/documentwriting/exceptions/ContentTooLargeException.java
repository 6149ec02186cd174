// Stand-in for the platform's document-writing library: a failure while writing a document.
package com.torneno.documentwriting.exceptions;

public class ContentTooLargeException extends DocumentStreamException {
  public ContentTooLargeException(String message) {
    super(message);
  }

  public ContentTooLargeException(String message, Throwable cause) {
    super(message, cause);
  }
}
