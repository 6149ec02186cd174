// Stand-in for the platform: OpenID Connect sign-in switches (oidc.enabledForHttpConnectedSystems).
package com.torneno.security.auth.oidc;

import com.torneno.suite.host.HostSettings;

public class OidcConfiguration {
  public boolean isEnabledForHttpConnectedSystems() {
    return HostSettings.getBoolean("oidc.enabledForHttpConnectedSystems");
  }
}
