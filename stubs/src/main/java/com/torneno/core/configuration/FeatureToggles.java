// Stand-in for the platform: feature toggles, read from the host's settings (a toggle key set to
// true or false in platform.properties or -Dkey=value).
package com.torneno.core.configuration;

import com.torneno.suite.host.HostSettings;

public class FeatureToggles {
  public boolean getBoolean(String key, boolean defaultValue) {
    String value = HostSettings.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public boolean isEPExRuntimeEnabled() {
    return getBoolean("ae.epex.runtime", false);
  }

  public boolean isFollowPostRedirectsEnabled() {
    return getBoolean("ae.integrations.follow-post-redirects", false);
  }

  public boolean isLargeIntegrationResponseEnabled() {
    return getBoolean("ae.integrations.large-integration-response", false);
  }
}
