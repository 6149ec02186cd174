/*
 * Registers Spring beans, each a new FeatureToggleDefinition that pairs a dotted toggle key with a
 * boolean passed as its second constructor argument. The class holds no state, and no method here
 * reads a toggle. Each method builds its definition from literals only.
 */
package com.torneno.connectedsystems.http;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;

public class ConnectedSystemsHttpFeatureToggleSpringConfig {

  @Bean
  public FeatureToggleDefinition largeBinaryFilesFeatureToggle() {
    return new FeatureToggleDefinition("ae.data-integrations.large-binary-files", true);
  }

  @Bean
  public FeatureToggleDefinition oAuthSamlBearerAssertionGrantFeatureToggle() {
    return new FeatureToggleDefinition("ae.data-integrations.saml-bearer-assertion-authz-grant", false);
  }

  @Bean
  public FeatureToggleDefinition oAuthSamlBearerForCanadaLifeFeatureToggle() {
    return new FeatureToggleDefinition("ae.data-integrations.canada-life", false);
  }

  /**
   * This key is the earlier SAML bearer assertion key with a .ga suffix, but it is a separate
   * definition with the opposite second argument, so the two are registered independently.
   */
  @Bean
  public FeatureToggleDefinition oAuthSamlBearerAssertionGrantGaFeatureToggle() {
    return new FeatureToggleDefinition("ae.data-integrations.saml-bearer-assertion-authz-grant.ga", true);
  }

  @Bean
  public FeatureToggleDefinition oAuthSamlBearerCustomHeadersFeatureToggle() {
    return new FeatureToggleDefinition("ae.data-integrations.sbaf-custom-headers", true);
  }

  @Bean
  public FeatureToggleDefinition oAuthSamlBearerAuthorizeButtonFeatureToggle() {
    return new FeatureToggleDefinition("ae.identity-and-access-management.sbaf-authorize-button", true);
  }

  @Bean
  public FeatureToggleDefinition oAuthClientCredentialsAdditionalParamsFeatureToggle() {
    return new FeatureToggleDefinition("ae.integration-services.client-credentials-grant-additional-params", true);
  }
}
