/*
 * Decides whether it handles a request's parameters and MIME type, and supplies that request's
 * body lazily.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.core.data.Dictionary;

public interface HttpEntityFactory {
  boolean accept(Dictionary parameters, String mimeType);
  HttpEntitySupplier getEntitySupplier(Dictionary parameters, String mimeType, boolean forDiagnostics);
}
