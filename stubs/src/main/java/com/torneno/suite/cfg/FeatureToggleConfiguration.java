// Stand-in for the platform: the suite's feature switches, read from the host's settings.
package com.torneno.suite.cfg;

import com.torneno.core.configuration.FeatureToggles;

public class FeatureToggleConfiguration extends FeatureToggles {
  public boolean areHomeFeaturesEnabled() {
    return getBoolean("ae.home-features", false);
  }

  public boolean enableTalsatraEngineeringFeatures() {
    return getBoolean("ae.engineering-features", false);
  }
}
