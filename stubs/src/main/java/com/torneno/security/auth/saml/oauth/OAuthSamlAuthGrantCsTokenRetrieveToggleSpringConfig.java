// Stand-in for the platform: the toggle of the SAML bearer assertion grant at log-in. It is on when
// either feature toggle of the grant is (ae.data-integrations.saml-bearer-assertion-authz-grant or
// its .ga form); the SBAF Users group is checked when the host's setting saml.sbaf.checkGroupMembership
// is true.
package com.torneno.security.auth.saml.oauth;

import com.torneno.features.FeatureToggleClient;
import com.torneno.suite.host.HostSettings;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OAuthSamlAuthGrantCsTokenRetrieveToggleSpringConfig {

  @Bean
  public OAuthSamlAuthGrantCsTokenRetrieveToggle oAuthSamlAuthGrantCsTokenRetrieveToggle() {
    FeatureToggleClient toggles = new FeatureToggleClient();
    return new OAuthSamlAuthGrantCsTokenRetrieveToggle() {
      @Override
      public boolean isEnabled() {
        return toggles.isFeatureEnabled("ae.data-integrations.saml-bearer-assertion-authz-grant")
            || toggles.isFeatureEnabled("ae.data-integrations.saml-bearer-assertion-authz-grant.ga");
      }

      @Override
      public boolean shouldCheckSBAFGroupMembership() {
        return HostSettings.getBoolean("saml.sbaf.checkGroupMembership");
      }
    };
  }
}
