// Stand-in for the platform: OpenID Connect configuration beans.
package com.torneno.security.auth.oidc;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcConfigurationSpringConfig {
  @Bean
  public OidcConfiguration oidcConfiguration() {
    return new OidcConfiguration();
  }

  @Bean
  public OidcEncryptionService oidcEncryptionService() {
    return new OidcEncryptionService();
  }
}
