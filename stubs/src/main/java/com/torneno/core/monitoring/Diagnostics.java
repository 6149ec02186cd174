// Stand-in for the platform: the diagnostics an evaluation records, for the names enabled.
package com.torneno.core.monitoring;

import java.util.Optional;

public interface Diagnostics {
  boolean isEnabled(String name);

  void add(Diagnostic diagnostic);

  Optional<Diagnostic> getLast();
}
