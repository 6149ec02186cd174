// Stand-in for the platform: the OpenID Connect providers, from the host's settings
// (oidc.<friendlyName>.clientId, .clientSecret, .scopes).
package com.torneno.security.auth.oidc.persistence.service;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.suite.host.HostSettings;

import java.util.Optional;

public class OidcSettingsService {
  public Optional<OidcSettings> getOidcSettingsByFriendlyName(String friendlyName) {
    String prefix = "oidc." + friendlyName + ".";
    String clientId = HostSettings.get(prefix + "clientId");
    if (clientId == null) {
      return Optional.empty();
    }
    return Optional.of(new OidcSettings(friendlyName, clientId, HostSettings.get(prefix + "clientSecret"),
        HostSettings.get(prefix + "scopes", "openid")));
  }
}
