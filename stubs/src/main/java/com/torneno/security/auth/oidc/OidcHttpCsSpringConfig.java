// Stand-in for the platform: the client registration "oidc" (token URI from oidc.oidc.tokenUri, read at each look-up).
package com.torneno.security.auth.oidc;

import com.torneno.suite.host.HostSettings;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;

@Configuration
public class OidcHttpCsSpringConfig {
  @Bean
  public ClientRegistrationRepository clientRegistrationRepository() {
    return registrationId -> {
      String tokenUri = HostSettings.get("oidc.oidc.tokenUri");
      return !"oidc".equals(registrationId) || tokenUri == null ? null : ClientRegistration.withRegistrationId("oidc")
          .clientId(HostSettings.get("oidc.oidc.clientId", "oidc"))
          .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
          .tokenUri(tokenUri)
          .build();
    };
  }
}
