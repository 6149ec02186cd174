// Stand-in for the platform's document-writing library: a failure while writing a document.
package com.torneno.documentwriting.exceptions;

public class DocumentStorageException extends DocumentStreamException {
  public DocumentStorageException(String message) {
    super(message);
  }

  public DocumentStorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
