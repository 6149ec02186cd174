// Stand-in for the platform: the feature-toggle client. A toggle is on when the host's settings
// (platform.properties or -Dkey=value) set its key to true.
package com.torneno.features;

import com.torneno.suite.host.HostSettings;

public class FeatureToggleClient {

  public boolean isFeatureEnabled(String featureKey) {
    return HostSettings.getBoolean(featureKey);
  }
}
