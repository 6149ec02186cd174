/*
 * One class serves as both an OAuth connected system template and an integration template. As a
 * connected system it offers an authorization endpoint, a token endpoint, a scope, and an
 * encrypted client id and secret, which getOAuthConfiguration copies into OAuthConfigurationData.
 * As an integration its form holds a "refresh" flag and a text field labelled with the current
 * access token. execute returns the access token from the execution context, throwing
 * ExpiredTokenException once first when the flag is set. Both configuration methods build a
 * descriptor only when there is none yet (or, for the connected system, when it has no root state)
 * and otherwise hand back their input.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.booleanProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.encryptedTextProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.shared.TemplateFeatureToggle;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;

@TemplateId(name = "testOAuthConnectedSystemTemplate")
@TemplateFeatureToggle("integrationCstfTest.enabled")
public class TestOAuthConnectedSystemTemplate implements OAuthConnectedSystemTemplate, IntegrationTemplate {
   /**
    * These keys tie the property declarations to the reads in getOAuthConfiguration and execute;
    * renaming one side breaks the lookup.
    */
   public static final String CLIENT_ID_KEY = "clientId";
   public static final String CLIENT_SECRET_KEY = "clientSecret";
   public static final String SCOPES_KEY = "scope";
   public static final String TOKEN_ENDPOINT_KEY = "tokenEndpoint";
   public static final String AUTH_ENDPOINT_KEY="authEndpoint";
   public static final String REFRESH_KEY = "refresh";

   /**
    * Reads the five connected system values by key and casts each to String; a missing value
    * passes through as null, and a non-String value would throw ClassCastException.
    */
   @Override
   public OAuthConfigurationData getOAuthConfiguration(final ConfigurationDescriptor configurationDescriptor) {
      final PropertyState propertyState = configurationDescriptor.getRootState();
      final Object authUrl = propertyState.getValueAtPath(new PropertyPath(AUTH_ENDPOINT_KEY));
      final Object tokenUrl = propertyState.getValueAtPath(new PropertyPath(TOKEN_ENDPOINT_KEY));
      final Object clientId = propertyState.getValueAtPath(new PropertyPath(CLIENT_ID_KEY));
      final Object clientSecret = propertyState.getValueAtPath(new PropertyPath(CLIENT_SECRET_KEY));
      final Object scopes = propertyState.getValueAtPath(new PropertyPath(SCOPES_KEY));
      return OAuthConfigurationData.builder()
          .authUrl((String) authUrl)
          .tokenUrl((String) tokenUrl)
          .clientId((String) clientId)
          .clientSecret((String) clientSecret)
          .scope((String) scopes)
          .build();
   }

   /**
    * Builds the form only when there is no descriptor or it lacks a root state; otherwise the
    * input comes back unchanged, so updatedProperty and executionContext have no effect.
    */
   @Override
   public ConfigurationDescriptor getConfigurationDescriptor(final ConfigurationDescriptor configDescriptor,
       PropertyPath updatedProperty, ExecutionContext executionContext) {
      if (configDescriptor == null || configDescriptor.getRootState() == null) {
         final TextPropertyDescriptor authEndpoint = createTextProperty(AUTH_ENDPOINT_KEY, "Authorization Endpoint");
         final TextPropertyDescriptor tokenEndpoint = createTextProperty(TOKEN_ENDPOINT_KEY, "Token Request Endpoint");
         final TextPropertyDescriptor scope = createTextProperty(SCOPES_KEY, "scope");
         final EncryptedTextPropertyDescriptor clientId = createEncryptedProperty(CLIENT_ID_KEY, "Client Id");
         final EncryptedTextPropertyDescriptor clientSecret = createEncryptedProperty(CLIENT_SECRET_KEY, "Client Secret");
         final LocalTypeDescriptor oauthType = type()
             .name("oauthType")
             .properties(authEndpoint, tokenEndpoint, scope, clientId, clientSecret)
             .build();
         // The generator is given the only type in use, and its default state becomes the root
         // state.
         final StateGenerator stateGenerator = new StateGenerator(oauthType);
         final PropertyState propertyState = stateGenerator.generateDefaultState(oauthType);
         return ConfigurationDescriptor.builder().withType(oauthType).withState(propertyState).build();
      } else {
         return configDescriptor;
      }
   }

   /**
    * Used only for the client id and client secret.
    */
   private EncryptedTextPropertyDescriptor createEncryptedProperty(final String key, final String label) {
      return encryptedTextProperty().key(key).label(label).build();
   }

   /**
    * Shared by both configuration methods for plain text fields.
    */
   private TextPropertyDescriptor createTextProperty(final String key, final String label) {
      return textProperty().label(label).key(key).build();
   }

   /**
    * Any non-null descriptor is returned as is, even one without a root state; only a null
    * descriptor leads to building the form.
    */
   @Override
   public ConfigurationDescriptor getConfigurationDescriptor(
       final ConfigurationDescriptor integrationConfigDescriptor,
       final ConfigurationDescriptor connectedSystemConfigDescriptor, final PropertyPath updatedProperty,
       final ExecutionContext executionContext) {
      if (integrationConfigDescriptor != null) {
         return integrationConfigDescriptor;
      } else {
         // Despite its variable name, this is the boolean refresh flag that execute reads.
         final BooleanPropertyDescriptor authEndpoint = booleanProperty()
             .key(REFRESH_KEY) //used to force a refresh before execution
             .label("Refresh Token?")
             .build();
         // The access token present when the form is first built becomes this field's label, or
         // "No token present" if there is none; later calls return the existing descriptor, so the
         // label is not updated. The key is a literal that nothing in this class reads.
         final TextPropertyDescriptor oauthToken = createTextProperty("OAUTH_TOKEN", executionContext.getAccessToken().orElse("No token present"));

         final LocalTypeDescriptor oauthType = type()
             .name("oauthType")
             .properties(authEndpoint, oauthToken)
             .build();
         final StateGenerator stateGenerator = new StateGenerator(oauthType);
         final PropertyState propertyState = stateGenerator.generateDefaultState(oauthType);
         return ConfigurationDescriptor.builder().withType(oauthType).withState(propertyState).build();
      }
   }

   /**
    * Trace: with refresh true, attempt 1 throws ExpiredTokenException and attempt 2 returns the
    * token; with refresh false or unset, attempt 1 returns the token. Only an attempt number of
    * exactly 1 can throw. connectedSystemConfigDescriptor is not read.
    */
   @Override
   public IntegrationResponse execute(final ConfigurationDescriptor integrationConfigDescriptor,
                                      ConfigurationDescriptor connectedSystemConfigDescriptor,
                                      ExecutionContext executionContext) {
      // integrationConfigDescriptor and its root state must be non-null here.
      final PropertyState propertyState = integrationConfigDescriptor.getRootState();
      final Object value = propertyState.getValueAtPath(new PropertyPath(REFRESH_KEY));
      // Checking null first avoids unboxing a missing value, so an unset flag counts as false.
      final boolean shouldRetry = (value != null && (boolean) value);
      if (executionContext.getAttemptNumber() == 1 && shouldRetry) {
         throw new ExpiredTokenException();
      }
      final Optional<String> accessToken = executionContext.getAccessToken();
      // Without a token the call still succeeds, mapping "token" to "Token Not Present".
      String token = accessToken.orElse("Token Not Present");
      return IntegrationResponse.forSuccess(ImmutableMap.of("token", token)).build();
   }
}
