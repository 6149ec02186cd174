/*
 * Holds one header's name and value, fixed at construction; equals and hashCode both use the pair,
 * so headers with the same name and value are interchangeable as map keys or set members.
 */
package com.torneno.connectedsystems.http.oauth;

import java.io.Serializable;
import java.util.Objects;

/**
 * A name/value header that a connected system adds to its OAuth token requests.
 */
public class CustomHeader implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String value;

  public CustomHeader(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CustomHeader)) {
      return false;
    }
    CustomHeader that = (CustomHeader) o;
    // Either field may be null; Objects.equals counts two nulls as equal.
    return Objects.equals(name, that.name) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, value);
  }
}
