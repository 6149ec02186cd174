// Stand-in for the platform: 005's OAuth token service of the template framework, built as 005's
// ConnectedSystemsHttpSpringConfig builds its beans of these names; that configuration is not in the
// build yet (OAuthPlatformSpringConfig holds 005's other OAuth beans).
package com.torneno.suite.host;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.http.oauth.BaseOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.CstOAuthTokenServiceImpl;
import com.torneno.features.FeatureToggleClient;
import com.torneno.http.ProxyHttpClientBuilder;
import com.torneno.http.ProxyHttpClientBuilderSpringConfig;
import com.torneno.security.auth.oidc.ConfigurationsForOidcHttpCs;
import com.torneno.security.auth.oidc.OidcAdaptersSpringConfig;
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
@Import({OidcAdaptersSpringConfig.class, SslSpringConfig.class, ProxyHttpClientBuilderSpringConfig.class})
public class HttpOAuthBeansConfig {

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
  public CstOAuthTokenService cstOAuthTokenService(BaseOAuthTokenRetriever baseOAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      com.torneno.connectedsystems.ConnectedSystemService connectedSystemService) {
    return new CstOAuthTokenServiceImpl(baseOAuthTokenRetriever, connectedSystemExternalSystemService, connectedSystemService);
  }
}
