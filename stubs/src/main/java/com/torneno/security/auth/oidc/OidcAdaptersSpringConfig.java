// Stand-in for the platform: the OpenID Connect settings service as the connected systems use it,
// and the provider settings for HTTP connected systems (provider "oidc").
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.suite.host.HostSettings;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcAdaptersSpringConfig {
  @Bean
  public OidcSettingsService oidcSettingsServiceAdminContextDecorator() {
    return new OidcSettingsService();
  }

  @Bean
  public Supplier<ConfigurationsForOidcHttpCs> configurationsForOidcHttpCsSupplier(
      OidcSettingsService oidcSettingsServiceAdminContextDecorator) {
    return () -> {
      OidcSettings settings = oidcSettingsServiceAdminContextDecorator.getOidcSettingsByFriendlyName("oidc")
          .orElseThrow(() -> new IllegalStateException("No OpenID Connect provider \"oidc\" is configured"));
      return new ConfigurationsForOidcHttpCs(settings.getClientId(), settings.getClientSecret(), settings.getScopes(),
          HostSettings.get("oidc.oidc.tokenUri"));
    };
  }
}
