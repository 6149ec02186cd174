// Stand-in for the platform: the maker's shared Google library. Makes the OAuth 2.0 credentials of
// a service account from its JSON key; the access token is fetched from the key's token_uri,
// through the proxy when one is configured.
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class CredentialFactory {
  static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

  public Credentials getCredentials(GSAConfiguration configuration, ProxyConfigurationData proxy) throws IOException {
    if (configuration.getServiceAccountKey() == null) {
      throw new IOException("No service account key");
    }
    return ServiceAccountCredentials.fromStream(
            new ByteArrayInputStream(configuration.getServiceAccountKey().getBytes(StandardCharsets.UTF_8)),
            () -> TransportOptionsFactory.transport(proxy))
        .createScoped(Collections.singleton(CLOUD_PLATFORM_SCOPE));
  }
}
