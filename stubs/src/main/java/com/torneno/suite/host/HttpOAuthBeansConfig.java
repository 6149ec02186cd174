// Stand-in for the platform: 005's OAuth beans that 003 and the 007 framework take (the framework's
// token service, the SAML grant's token handler), built as 005's ConnectedSystemsHttpSpringConfig
// builds its beans of these names; that configuration is not in the build yet.
package com.torneno.suite.host;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemServiceImpl;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.http.oauth.BaseOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.CstOAuthTokenServiceImpl;
import com.torneno.connectedsystems.http.oauth.HttpOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.OAuthSamlTokenHandler;
import com.torneno.connectedsystems.http.oauth.OAuthSamlTokenHandlerImpl;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.http.ProxyHttpClientBuilder;
import com.torneno.http.ProxyHttpClientBuilderSpringConfig;
import com.torneno.security.auth.oidc.ConfigurationsForOidcHttpCs;
import com.torneno.security.auth.oidc.OidcAdaptersSpringConfig;
import com.torneno.security.auth.oidc.OidcConfigurationSpringConfig;
import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.external.ExternalSystemSpringConfig;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.security.ssl.SslSpringConfig;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.ProxyConfiguration;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({EncryptionSpringConfig.class, ExternalSystemSpringConfig.class, OidcAdaptersSpringConfig.class,
    OidcConfigurationSpringConfig.class, SslSpringConfig.class, ProxyHttpClientBuilderSpringConfig.class})
public class HttpOAuthBeansConfig {

  @Bean
  public ConnectedSystemExternalSystemService connectedSystemExternalSystemService(ExternalSystemService externalSystemService) {
    return new ConnectedSystemExternalSystemServiceImpl(externalSystemService);
  }

  @Bean
  public BaseOAuthTokenRetriever baseOAuthTokenRetriever(CertificateSslContextFactory contextFactory, ProxyConfiguration proxyConfiguration,
      ProxyHttpClientBuilder proxyHttpClientBuilder, Supplier<ConfigurationsForOidcHttpCs> configurationsForOidcHttpCsSupplier,
      FeatureToggleConfiguration featureToggleConfiguration, FeatureToggleClient featureToggleClient) {
    ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    scheduler.setRemoveOnCancelPolicy(true);
    return new BaseOAuthTokenRetriever(contextFactory, proxyConfiguration, proxyHttpClientBuilder, scheduler,
        configurationsForOidcHttpCsSupplier, featureToggleConfiguration, featureToggleClient);
  }

  @Bean
  public HttpOAuthTokenRetriever oAuthTokenRetriever(InternalEncryptionService internalEncryptionService,
      BaseOAuthTokenRetriever baseOAuthTokenRetriever, OidcEncryptionService oidcEncryptionService) {
    return new HttpOAuthTokenRetriever(internalEncryptionService, baseOAuthTokenRetriever, oidcEncryptionService);
  }

  @Bean
  public CstOAuthTokenService cstOAuthTokenService(BaseOAuthTokenRetriever baseOAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      com.torneno.connectedsystems.ConnectedSystemService connectedSystemService) {
    return new CstOAuthTokenServiceImpl(baseOAuthTokenRetriever, connectedSystemExternalSystemService, connectedSystemService);
  }

  @Bean
  public OAuthSamlTokenHandler oAuthSamlTokensHandler(ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      HttpOAuthTokenRetriever httpOAuthTokenRetriever, ConnectedSystemService connectedSystemServiceAdapter) {
    return new OAuthSamlTokenHandlerImpl(connectedSystemExternalSystemService, httpOAuthTokenRetriever, connectedSystemServiceAdapter);
  }
}
