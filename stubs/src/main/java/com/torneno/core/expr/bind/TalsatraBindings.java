// Stand-in for the platform: the variables visible to an evaluation, by identifier.
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class TalsatraBindings {
  private final Map<Id, Value> values = new LinkedHashMap<>();

  public TalsatraBindings set(Id id, Value value) {
    values.put(id, value);
    return this;
  }

  public TalsatraBindings set(Domain domain, String name, Value value) {
    return set(new Id(domain, name), value);
  }

  public TalsatraBindings set(String name, Value value) {
    return set(new Id(name), value);
  }

  public Value get(Id id) {
    return values.get(id);
  }

  public boolean containsKey(Id id) {
    return values.containsKey(id);
  }

  public Set<Map.Entry<Id, Value>> entrySet() {
    return Collections.unmodifiableMap(values).entrySet();
  }
}
