/*
 * Chooses the entity factory for a request's parameters and MIME type.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.core.data.Dictionary;

public interface HttpEntityFactoryRegistry {
  HttpEntityFactory getFactory(final Dictionary requestParameters, final String mimeType);
}
