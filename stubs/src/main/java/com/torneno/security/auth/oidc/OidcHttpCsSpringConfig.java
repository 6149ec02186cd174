// Stand-in for the platform: the client registration "oidc" (token URI from oidc.oidc.tokenUri).
package com.torneno.security.auth.oidc;

import com.torneno.suite.host.HostSettings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;

@Configuration
public class OidcHttpCsSpringConfig {
  @Bean
  public ClientRegistrationRepository clientRegistrationRepository() {
    List<ClientRegistration> registrations = new ArrayList<>();
    String tokenUri = HostSettings.get("oidc.oidc.tokenUri");
    if (tokenUri != null) {
      registrations.add(ClientRegistration.withRegistrationId("oidc")
          .clientId(HostSettings.get("oidc.oidc.clientId", "oidc"))
          .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
          .tokenUri(tokenUri)
          .build());
    }
    return registrationId -> registrations.stream()
        .filter(r -> r.getRegistrationId().equals(registrationId)).findFirst().orElse(null);
  }
}
