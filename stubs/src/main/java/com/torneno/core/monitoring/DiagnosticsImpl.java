// Stand-in for the platform: keeps the diagnostics added, in order; the enabled names tell callers
// which diagnostics to build.
package com.torneno.core.monitoring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class DiagnosticsImpl implements Diagnostics {
  private final Set<String> enabled;
  private final List<Diagnostic> recorded = Collections.synchronizedList(new ArrayList<>());

  public DiagnosticsImpl(String... enabledNames) {
    this.enabled = new HashSet<>(enabledNames == null ? Collections.emptyList() : Arrays.asList(enabledNames));
  }

  @Override
  public boolean isEnabled(String name) {
    return enabled.contains(name);
  }

  @Override
  public void add(Diagnostic diagnostic) {
    if (diagnostic != null) {
      recorded.add(diagnostic);
    }
  }

  @Override
  public Optional<Diagnostic> getLast() {
    synchronized (recorded) {
      return recorded.isEmpty() ? Optional.empty() : Optional.of(recorded.get(recorded.size() - 1));
    }
  }
}
