// Stand-in for the platform: 005's OAuth beans, as ConnectedSystemsHttpSpringConfig defines them, for
// the OAuth callback, the functions and reactions routes and the SAML log-in while that configuration
// is not yet in the build; with 003's SAML log-in configuration.
package com.torneno.suite.host;

import com.google.common.collect.ImmutableMap;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemServiceImpl;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.http.functions.ConnectedSystemDoesOAuthRefreshTokenExistFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemGetOAuthResponseFromSessionFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthAuthorizationUrlFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthClientCredentialAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthRedirectUrlFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthSamlAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthServiceAccountAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemPersistOAuthTokenReactionFunction;
import com.torneno.connectedsystems.http.oauth.BaseOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.HttpOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.OAuthAuthzResponseHandler;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.OAuthMobileFilter;
import com.torneno.connectedsystems.http.oauth.OAuthSamlAuthGrantLoginSuccessSpringConfig;
import com.torneno.connectedsystems.http.oauth.OAuthSamlTokenHandler;
import com.torneno.connectedsystems.http.oauth.OAuthSamlTokenHandlerImpl;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.connectedsystems.utils.ConnectedSystemServiceAdapter;
import com.torneno.connectedsystems.utils.HttpOAuthConfigurationResolver;
import com.torneno.core.crypto.InternalEncryptionStringService;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.http.ProxyHttpClientBuilder;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.external.ExternalSystemSpringConfig;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.ProxyConfiguration;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
@Import({ExternalSystemSpringConfig.class, OAuthSamlAuthGrantLoginSuccessSpringConfig.class})
public class OAuthPlatformSpringConfig {

  @Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
  @Bean
  public OAuthConfigurationValidationStore oAuthConfigurationTestHelper() {
    return new OAuthConfigurationValidationStore();
  }

  @Bean
  public ConnectedSystemExternalSystemService connectedSystemExternalSystemService(ExternalSystemService externalSystemService) {
    return new ConnectedSystemExternalSystemServiceImpl(externalSystemService);
  }

  @Bean
  public HttpOAuthTokenRetriever oAuthTokenRetriever() {
    ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    scheduler.setRemoveOnCancelPolicy(true);
    return new HttpOAuthTokenRetriever(new InternalEncryptionService(), new BaseOAuthTokenRetriever(new CertificateSslContextFactory(),
        new ProxyConfiguration(), new ProxyHttpClientBuilder(new ProxyConfiguration()), scheduler, () -> null,
        new FeatureToggleConfiguration(), new FeatureToggleClient()), new OidcEncryptionService());
  }

  @Bean
  public OAuthAuthzResponseHandler oAuthAuthzResponseHandler(ConnectedSystemService connectedSystemService,
      OAuthConfigurationValidationStore store, HttpOAuthTokenRetriever retriever, ConnectedSystemExternalSystemService tokens) {
    return new OAuthAuthzResponseHandler(connectedSystemService, store, retriever, tokens, new ServiceContextProvider());
  }

  @Bean
  public OAuthMobileFilter oAuthMobileFilter() {
    return new OAuthMobileFilter("/oauth/callback");
  }

  @Bean
  public FunctionSupplier connectedSystemsOAuthFunctions(ConnectedSystemService connectedSystemService,
      OAuthConfigurationValidationStore store, ConnectedSystemExternalSystemService tokens) {
    return new FunctionSupplier(ImmutableMap.of(
        ConnectedSystemOAuthAuthorizationUrlFunction.FN_ID,
        new ConnectedSystemOAuthAuthorizationUrlFunction(store, connectedSystemService, new HttpOAuthConfigurationResolver()),
        ConnectedSystemGetOAuthResponseFromSessionFunction.FN_ID, new ConnectedSystemGetOAuthResponseFromSessionFunction(store),
        ConnectedSystemDoesOAuthRefreshTokenExistFunction.FN_ID, new ConnectedSystemDoesOAuthRefreshTokenExistFunction(tokens),
        ConnectedSystemOAuthRedirectUrlFunction.FN_ID, new ConnectedSystemOAuthRedirectUrlFunction()));
  }

  @Bean
  public ConnectedSystemPersistOAuthTokenReactionFunction connectedSystemPersistOAuthTokenReactionFunction(
      ConnectedSystemExternalSystemService tokens, OAuthConfigurationValidationStore store) {
    return new ConnectedSystemPersistOAuthTokenReactionFunction(tokens, store);
  }

  @Bean
  public ConnectedSystemOAuthClientCredentialAuthorizationFunction connectedSystemOAuthClientCredentialAuthorizationFunction(
      HttpOAuthTokenRetriever retriever, ConnectedSystemExternalSystemService tokens, OAuthConfigurationValidationStore store) {
    return new ConnectedSystemOAuthClientCredentialAuthorizationFunction(retriever, tokens, store);
  }

  @Bean
  public ConnectedSystemOAuthServiceAccountAuthorizationFunction connectedSystemOAuthServiceAccountAuthorizationFunction(
      HttpOAuthTokenRetriever retriever, ConnectedSystemExternalSystemService tokens, OAuthConfigurationValidationStore store) {
    return new ConnectedSystemOAuthServiceAccountAuthorizationFunction(retriever, tokens, store, new FeatureToggleConfiguration());
  }

  @Bean
  public ConnectedSystemOAuthSamlAuthorizationFunction connectedSystemOAuthSamlAuthorizationFunction(
      ConnectedSystemExternalSystemService tokens, HttpOAuthTokenRetriever retriever, OAuthConfigurationValidationStore store) {
    return new ConnectedSystemOAuthSamlAuthorizationFunction(tokens, retriever, store);
  }

  @Bean
  public OAuthSamlTokenHandler oAuthSamlTokensHandler(ConnectedSystemExternalSystemService tokens, HttpOAuthTokenRetriever retriever,
      ConnectedSystemService connectedSystemService) {
    return new OAuthSamlTokenHandlerImpl(tokens, retriever, new ConnectedSystemServiceAdapter(connectedSystemService, new ConnectedSystemDataMapper()));
  }

  /** The platform's: the SAML log-in keeps its assertion encrypted with this. */
  @Bean
  public InternalEncryptionStringService samlAssertionUserDetailsEncryptionStringService() {
    return new InternalEncryptionStringService();
  }

  /** The platform's service locator reads the context through this (the SAML log-in's content lookups). */
  @Bean
  public ApplicationContextHolder applicationContextHolder() {
    return new ApplicationContextHolder();
  }

  /** The platform's group membership. */
  @Bean
  public GroupServiceHelper groupServiceHelper() {
    return new GroupServiceHelper();
  }
}
