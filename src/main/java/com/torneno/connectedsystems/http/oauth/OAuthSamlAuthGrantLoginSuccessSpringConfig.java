/*
 * Spring configuration that builds the SAML-bearer login listener together with the
 * connected-system retriever and the membership check it needs. The imported configurations are
 * loaded along with this one. Each bean method's parameters are resolved from the application
 * context, so the retriever and membership-check beans defined here feed straight into the
 * listener bean.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.core.crypto.InternalEncryptionStringService;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.saml.oauth.OAuthSamlAuthGrantCsTokenRetrieveToggle;
import com.torneno.security.auth.saml.oauth.OAuthSamlAuthGrantCsTokenRetrieveToggleSpringConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ConnectedSystemServiceSpringConfig.class, EngFeatureTogglesSpringConfig.class, EncryptionSpringConfig.class,
  OAuthSamlAuthGrantCsTokenRetrieveToggleSpringConfig.class})
public class OAuthSamlAuthGrantLoginSuccessSpringConfig {

  @Bean
  public OAuthSamlAuthGrantConnectedSystemRetriever oAuthSamlAuthGrantConnectedSystemRetriever(final ConnectedSystemService connectedSystemService) {
    // Exposed under the interface type, which is the type the listener bean method asks for.
    return new OAuthSamlAuthGrantConnectedSystemRetrieverImpl(connectedSystemService);
  }

  // The bean takes the name samlAuthenticationSuccessHandler from this method. If several
  // InternalEncryptionStringService beans exist, Spring can fall back to the parameter name to
  // choose among them. Renaming that parameter may therefore change which encryption service
  // decrypts the assertion.
  @Bean
  public OAuthSamlAuthGrantLoginSuccessListener samlAuthenticationSuccessHandler(InternalEncryptionStringService samlAssertionUserDetailsEncryptionStringService,
                                                                                 OAuthSamlAuthGrantConnectedSystemRetriever oAuthSamlAuthGrantConnectedSystemRetriever,
                                                                                 @Autowired OAuthSamlTokenHandler oAuthSamlTokenHandler,
                                                                                 OAuthSamlAuthGrantCsTokenRetrieveToggle oAuthSamlAuthGrantCsTokenRetrieveToggle,
                                                                                 OAuthSamlMembershipCheck oAuthSamlMembershipCheck) {
    return new OAuthSamlAuthGrantLoginSuccessListener(samlAssertionUserDetailsEncryptionStringService,
                                                      oAuthSamlAuthGrantConnectedSystemRetriever,
                                                      oAuthSamlTokenHandler,
                                                      oAuthSamlAuthGrantCsTokenRetrieveToggle,
                                                      oAuthSamlMembershipCheck);
  }

  @Bean
  public OAuthSamlMembershipCheck oAuthSamlMembershipCheck(GroupServiceHelper groupServiceHelper) {
    // GroupServiceHelper is taken from the application context and is the only dependency of the
    // membership check.
    return new OAuthSamlMembershipCheck(groupServiceHelper);
  }
}
