// Stand-in for the platform: a reference to a document of the content store, by id.
package com.torneno.type.refs;

import java.io.Serializable;

public class DocumentRefImpl implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Long id;

  public DocumentRefImpl(Long id) {
    this.id = id;
  }

  public Object getId() {
    return id;
  }
}
