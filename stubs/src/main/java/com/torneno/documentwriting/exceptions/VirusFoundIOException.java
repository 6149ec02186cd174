// Stand-in for the platform's document-writing library: a failure while writing a document.
package com.torneno.documentwriting.exceptions;

public class VirusFoundIOException extends DocumentStreamException {
  public VirusFoundIOException(String message) {
    super(message);
  }

  public VirusFoundIOException(String message, Throwable cause) {
    super(message, cause);
  }
}
