// Stand-in for the platform: answers whether a feature toggle is on. The host's settings decide
// (feature.<key>=true|false); an unset toggle takes its declared default, else off.
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.suite.host.HostSettings;

public class FeatureToggleClient {
  public boolean isFeatureEnabled(String key) {
    String setting = HostSettings.get("feature." + key);
    if (setting != null) {
      return Boolean.parseBoolean(setting.trim());
    }
    return FeatureToggleDefinition.defaultOf(key).orElse(false);
  }
}
