// Stand-in for the platform: the platform's beans that 005's ConnectedSystemsHttpSpringConfig and
// 003's SAML log-in configuration use.
package com.torneno.suite.host;

import com.google.common.base.Supplier;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.connectedsystems.contracts.ConnectedSystemTemplateDataExpressionWriter;
import com.torneno.connectedsystems.contracts.ValueExpressionConverterService;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.transformations.cspexpression.ConnectedSystemTemplateDataExpressionWriterAdapter;
import com.torneno.core.crypto.InternalEncryptionStringService;
import com.torneno.security.auth.GroupServiceHelper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OAuthPlatformSpringConfig {
  /** The platform's: the SAML log-in keeps its assertion encrypted with this. */
  @Bean
  public InternalEncryptionStringService samlAssertionUserDetailsEncryptionStringService() {
    return new InternalEncryptionStringService();
  }

  /** The platform's key store (decrypts uploaded key files). */
  @Bean
  public Supplier<KeyStoreConfig> keyStoreConfigSupplier() {
    KeyStoreConfig keyStoreConfig = new KeyStoreConfig();
    return () -> keyStoreConfig;
  }

  /** 007's writer of a stored configuration descriptor as an expression (no configuration of 007 defines it). */
  @Bean
  public ConnectedSystemTemplateDataExpressionWriter connectedSystemTemplateDataExpressionWriter(
      ConnectedSystemFeatureToggles connectedSystemFeatureToggles, ValueExpressionConverterService valueExpressionConverterService) {
    return new ConnectedSystemTemplateDataExpressionWriterAdapter(connectedSystemFeatureToggles, valueExpressionConverterService);
  }

  /** The platform's group membership. */
  @Bean
  public GroupServiceHelper groupServiceHelper() {
    return new GroupServiceHelper();
  }
}
