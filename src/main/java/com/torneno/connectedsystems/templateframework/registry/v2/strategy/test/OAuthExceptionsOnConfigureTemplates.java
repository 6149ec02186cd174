/*
 * Test templates that check how OAuth-related exceptions surface while integration forms are
 * configured. OAuthExceptionsTestTemplate is an OAuth connected system with a one-field form and
 * fixed OAuth settings. The integrations built on BadConfigurationAbstractIntegration refuse to
 * execute and instead throw ExpiredTokenException from getConfigurationDescriptor, either on every
 * call or only once a checkbox in their own saved state is ticked. ShowsAccessTokenIntegration
 * reports the access token from the ExecutionContext by using it as a field label. None of the
 * classes keep fields, so each call depends only on its arguments.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.booleanProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.DomainSpecificLanguage;

public class OAuthExceptionsOnConfigureTemplates {

  /**
   * OAuth connected system whose form is rebuilt from scratch on every call, ignoring the incoming
   * descriptor and the updated property.
   */
  public static class OAuthExceptionsTestTemplate implements OAuthConnectedSystemTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(
        ConfigurationDescriptor configDescriptor,
        PropertyPath updatedProperty,
        ExecutionContext executionContext) {

      // A single text property; the returned descriptor carries its default state.
      LocalTypeDescriptor connectedSystemType =
          type()
              .name("oauthExceptionType")
              .properties(textProperty().key("textType").label("Text").build())
              .build();

      // The generator is given the same type it then builds default state for, so the state
      // matches the declared type.
      StateGenerator stateGenerator = new StateGenerator(connectedSystemType);
      PropertyState state = stateGenerator.generateDefaultState(connectedSystemType);

      return ConfigurationDescriptor.builder()
                                    .withState(state)
                                    .withTypes(connectedSystemType)
                                    .build();
    }

    @Override
    public OAuthConfigurationData getOAuthConfiguration(
        ConfigurationDescriptor previousConfiguration) {
      // Returns the same OAuth settings on every call, built from constant strings, without
      // reading previousConfiguration.
      return OAuthConfigurationData.builder()
                                   .authUrl("A")
                                   .clientId("id")
                                   .clientSecret("s")
                                   .tokenUrl("d")
                                   .scope("sc")
                                   .build();
    }
  }


  /**
   * Shared base that blocks execution; the subclasses differ only in when
   * getConfigurationDescriptor throws.
   */
  public abstract static class BadConfigurationAbstractIntegration implements IntegrationTemplate {
    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
        ConfigurationDescriptor connectedSystemConfigDescriptor,
        ExecutionContext executionContext) {
      throw new UnsupportedOperationException("This integration is for configuration exception testing when CS template is OAuth");
    }
  }

  /**
   * Fails on every configuration request, whatever the arguments, before any descriptor is
   * produced.
   */
  public static class BadConfigurationIntegration extends BadConfigurationAbstractIntegration {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(
        ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
        PropertyPath updatedProperty, ExecutionContext executionContext) {
      throw new ExpiredTokenException();
    }

  }

  /**
   * Returns a form on the first call and afterwards throws ExpiredTokenException only when its
   * checkbox is set. Example: if the state holds booleanProperty false, the incoming descriptor
   * comes back unchanged; once it holds true, the next call throws.
   */
  public static class ConditionalBadConfigurationIntegration extends BadConfigurationAbstractIntegration {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(
        ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor,
        PropertyPath updatedProperty, ExecutionContext executionContext) {

      // A null integration descriptor means there is no form yet, so the initial one is built: a
      // text field and a checkbox with refresh policy ALWAYS, whose value the check below reads.
      if (integrationConfigDescriptor == null) {
        LocalTypeDescriptor connectedSystemType = type().name("badConfigurationType")
                                                        .properties(textProperty().key("textProperty").label("Text Field").build(),
                                                            booleanProperty().key("booleanProperty").label("boolean property")
                                                                             .displayMode(BooleanDisplayMode.CHECKBOX)
                                                                             .refresh(RefreshPolicy.ALWAYS).build()).build();

        StateGenerator stateGenerator = new StateGenerator(connectedSystemType);
        PropertyState state = stateGenerator.generateDefaultState(connectedSystemType);

        return ConfigurationDescriptor.builder()
                                      .withState(state)
                                      .withTypes(connectedSystemType)
                                      .build();
      }

      // With no state there is nothing to inspect, so the descriptor is returned as is.
      if (integrationConfigDescriptor.getState() != null) {
        // Wraps the raw state value in a PropertyState so that it can be read by path.
        PropertyState propertyState = DomainSpecificLanguage.state()
                                                            .setValue(integrationConfigDescriptor.getState());

        // The path starts at the root segment and names the checkbox key declared above; the value
        // read is unboxed into a primitive boolean.
        boolean booleanProperty = propertyState.getValueAtPath(new PropertyPath("root", "booleanProperty"));
        if (booleanProperty) {
          throw new ExpiredTokenException();
        }
      }

      // Reached when the checkbox is not ticked or the state is null; echoing the descriptor back
      // keeps the form as it was.
      return integrationConfigDescriptor;
    }
  }

  /**
   * Exposes the access token from the ExecutionContext by placing it in the label of a text field,
   * so a test can read it from the returned form.
   */
  public static class ShowsAccessTokenIntegration implements IntegrationTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(
        ConfigurationDescriptor integrationConfigDescriptor,
        ConfigurationDescriptor connectedSystemConfigDescriptor,
        PropertyPath updatedProperty,
        ExecutionContext executionContext) {

      LocalTypeDescriptor localTypeDescriptor = LocalTypeDescriptor.builder()
                                                                   .name("ROOT")
                                                                   .properties(textProperty().key("OAUTH_TOKEN")
                                                                                             .label(executionContext.getAccessToken()
                                                                                                                    .orElse("No token present"))
                                                                                             .build())
                                                                   .build();

      // Uses withType for its single type plus a fresh default state; like the other forms here,
      // it is rebuilt on every call.
      return ConfigurationDescriptor.builder()
                                    .withType(localTypeDescriptor)
                                    .withState(new StateGenerator(localTypeDescriptor)
                                        .generateDefaultState(localTypeDescriptor))
                                    .build();
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
        ConfigurationDescriptor connectedSystemConfigDescriptor,
        ExecutionContext executionContext) {

      return null;
    }
  }
}
