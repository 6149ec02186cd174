// Stand-in for the platform's document-writing library: a failure while writing a document.
package com.torneno.documentwriting.exceptions;

import java.io.IOException;

public class DocumentStreamException extends IOException {
  public DocumentStreamException(String message) {
    super(message);
  }

  public DocumentStreamException(String message, Throwable cause) {
    super(message, cause);
  }
}
