/*
 * Returns the first factory in list order whose accept is true, or the default factory when none
 * accepts, so list order sets precedence.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.core.data.Dictionary;

import java.util.List;
import java.util.Optional;

public class HttpEntityFactoryRegistryImpl implements HttpEntityFactoryRegistry {
  private final List<HttpEntityFactory> factories;
  private final HttpEntityFactory defaultFactory;

  public HttpEntityFactoryRegistryImpl(List<HttpEntityFactory> factories, HttpEntityFactory defaultFactory) {
    this.factories = factories;
    this.defaultFactory = defaultFactory;
  }

  @Override
  public HttpEntityFactory getFactory(Dictionary requestParameters, String mimeType) {
    // findFirst on the stream stops at the first match, so accept is not called on later
    // factories.
    Optional<HttpEntityFactory> optionalFactory = factories.stream().filter(f -> f.accept(requestParameters, mimeType)).findFirst();
    return optionalFactory.orElse(defaultFactory);
  }
}
