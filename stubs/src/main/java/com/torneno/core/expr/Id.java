// Stand-in for the platform: an identifier of the expression language, a domain and a name
// (written domain!name).
package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Objects;

public final class Id implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  /** Parses domain!name; a name without a domain has none. */
  public Id(String text) {
    int bang = text.indexOf('!');
    Domain d = bang > 0 ? Domain.fromPrefix(text.substring(0, bang)) : null;
    this.domain = d;
    this.name = d == null ? text : text.substring(bang + 1);
  }

  public Domain getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  /** With the domain (domain!name) or the name alone. */
  public String toString(boolean withDomain) {
    return withDomain && domain != null ? domain.getPrefix() + "!" + name : name;
  }

  @Override
  public String toString() {
    return toString(true);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Id && domain == ((Id) o).domain && name.equalsIgnoreCase(((Id) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name.toLowerCase(java.util.Locale.ROOT));
  }
}
