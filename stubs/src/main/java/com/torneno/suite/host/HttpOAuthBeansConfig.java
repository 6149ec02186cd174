// Stand-in for the platform: beans that 005's ConnectedSystemsHttpSpringConfig declares and 002 and
// the 007 framework take (the framework's OAuth token service, the import customization fields),
// built as that configuration builds its beans of these names; it is not in the build yet
// (OAuthPlatformSpringConfig holds 005's other OAuth beans).
package com.torneno.suite.host;

import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.http.oauth.BaseOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.CstOAuthTokenServiceImpl;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.http.ProxyHttpClientBuilder;
import com.torneno.http.ProxyHttpClientBuilderSpringConfig;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.security.auth.oidc.ConfigurationsForOidcHttpCs;
import com.torneno.security.auth.oidc.OidcAdaptersSpringConfig;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.security.ssl.SslSpringConfig;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.ProxyConfiguration;
import com.torneno.suiteapi.encryption.EncryptionService;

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

  /** The platform's import customization fields of a connected system (002's update API validates against them). */
  @Bean
  public ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator(InternalEncryptionService internalEncryptionService,
      EncryptionService encryptionService, Convert convert, ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
      GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor,
      ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry, FeatureToggleClient featureToggleClient) {
    return new ConnectedSystemIcfPropertyGenerator(internalEncryptionService, encryptionService, convert,
        connectedSystemFeatureToggles, getConnectedSystemConfigurationDescriptor, connectedSystemTemplateRegistry, featureToggleClient);
  }

  @Bean
  public CstOAuthTokenService cstOAuthTokenService(BaseOAuthTokenRetriever baseOAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      com.torneno.connectedsystems.ConnectedSystemService connectedSystemService) {
    return new CstOAuthTokenServiceImpl(baseOAuthTokenRetriever, connectedSystemExternalSystemService, connectedSystemService);
  }
}
