// Stand-in for the platform: declares a feature toggle and its default state.
package com.torneno.features.internal;

public class FeatureToggleDefinition {
  private final String key;
  private final boolean enabledByDefault;

  public FeatureToggleDefinition(String key, boolean enabledByDefault) {
    this.key = key;
    this.enabledByDefault = enabledByDefault;
  }

  public String getKey() {
    return key;
  }

  public boolean isEnabledByDefault() {
    return enabledByDefault;
  }
}
