/*
 * Checked I/O exception for a failed document store, copying the cause's message and tagging
 * whether the content was binary or base64.
 */
package com.torneno.connectedsystems.http.exception;

import java.io.IOException;

public class HttpDocumentStorageException extends IOException {

  private IntegrationType integrationType;

  public HttpDocumentStorageException(Throwable underlyingCause, IntegrationType integrationType){
    super(underlyingCause.getMessage(), underlyingCause);
    this.integrationType = integrationType;
  }

  public IntegrationType getIntegrationType() {
    return integrationType;
  }

  public String getIntegrationTypeAsString() {
    // BASE64 yields "base64".
    return integrationType.name().toLowerCase();
  }
}
