// Stand-in for the platform: declares a feature toggle and its default state.
package com.torneno.features.internal;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureToggleDefinition {
  private static final Map<String, Boolean> DEFAULTS = new ConcurrentHashMap<>();

  private final String key;
  private final boolean enabledByDefault;

  public FeatureToggleDefinition(String key, boolean enabledByDefault) {
    this.key = key;
    this.enabledByDefault = enabledByDefault;
    DEFAULTS.put(key, enabledByDefault);
  }

  public String getKey() {
    return key;
  }

  public boolean isEnabledByDefault() {
    return enabledByDefault;
  }

  /** The default of a declared toggle. */
  public static Optional<Boolean> defaultOf(String key) {
    return Optional.ofNullable(DEFAULTS.get(key));
  }
}
