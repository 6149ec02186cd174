/*
 * Builds a Google Translate client from service-account settings and optional proxy data,
 * combining size-limited transport options with credentials from the shared factories.
 */
package com.torneno.connectedsystems.templates.googletranslate;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.google.shared.TransportOptionsFactory;
import com.google.auth.Credentials;
import com.google.cloud.TransportOptions;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;

import java.io.IOException;

public class TranslateFactory {

  /**
   * Read once, when the class loads, from the google.translate.host system property; later changes
   * to the property are not seen.
   */
  private static final String HOST = System.getProperty("google.translate.host", "https://translation.googleapis.com");

  private final TransportOptionsFactory transportOptionsFactory = TransportOptionsFactory.createSizeLimitedFactory();
  private final CredentialFactory credentialFactory = new CredentialFactory();

  public Translate createTranslateService(GSAConfiguration config, ProxyConfigurationData proxy) throws IOException {
    TransportOptions opts = transportOptionsFactory.createTransportOption(proxy);
    // An IOException from these steps propagates, and ExceptionMapper reports it as a private-key
    // error.
    Credentials credentials = credentialFactory.getCredentials(config, proxy);
    return TranslateOptions.newBuilder().setHost(HOST).setCredentials(credentials).setTransportOptions(opts).build().getService();
  }
}
