package com.torneno.connectedsystems.http.execution;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a request entity so that it can be marked repeatable without changing the wrapped one.
 */
public class DelegatingEntity extends HttpEntityWrapper {
  private boolean repeatable;

  public DelegatingEntity(HttpEntity wrappedEntity) {
    super(wrappedEntity);
    this.repeatable = wrappedEntity.isRepeatable();
  }

  public void setRepeatable(boolean repeatable) {
    this.repeatable = repeatable;
  }

  @Override
  public boolean isRepeatable() {
    return repeatable;
  }
}
