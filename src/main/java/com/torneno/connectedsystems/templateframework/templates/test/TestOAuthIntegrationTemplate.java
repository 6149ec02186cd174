/*
 * Builds a one-field configuration form for choosing an OAuth system and runs the matching
 * executor when the integration is executed. getConfigurationDescriptor creates the form only when
 * no descriptor exists yet, with default state generated from its single type. execute reads the
 * chosen value back from that state and hands the call to TestSalesforceExecutor. The form field
 * and execute share SALESFORCE_VALUE and OAUTH_SYSTEMS_CHOICES_KEY, so both must stay in step.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.state;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;
import com.torneno.connectedsystems.templateframework.shared.TemplateFeatureToggle;

@TemplateId(name = "testOAuthIntegrationTemplate")
@IntegrationTemplateType(IntegrationTemplateRequestPolicy.READ)
@TemplateFeatureToggle("integrationCstfTest.enabled")
public class TestOAuthIntegrationTemplate implements IntegrationTemplate {

  /**
   * This is both the stored value of the only choice and the string execute compares against, so
   * renaming it changes both sides at once.
   */
  private static final String SALESFORCE_VALUE = "SalesForce System";
  /**
   * Serves as the property key in the form and as the last path segment when execute reads the
   * choice back.
   */
  private static final String OAUTH_SYSTEMS_CHOICES_KEY = "oAuthSystems";

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                                                            ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                            PropertyPath updatedProperty,
                                                            ExecutionContext executionContext) {
    // An existing descriptor is returned unchanged, so the form is built only on the first
    // request; updatedProperty is never consulted.
    if (integrationConfigDescriptor != null) {
      return integrationConfigDescriptor;
    }

    TextPropertyDescriptor oAuthChoicesDescriptor =
            textProperty()
                    .key(OAUTH_SYSTEMS_CHOICES_KEY)
                    .label("Choose OAuth System to Execute")
                    .choices(
                            Choice.builder().name("salesforce").value(SALESFORCE_VALUE).build()
                    ).build();


    LocalTypeDescriptor typeDescriptor =
            type()
            .name("testOAuthDescriptor")
            .properties(oAuthChoicesDescriptor)
            .build();

    // The default state comes from the type itself, so the choice field starts with whatever
    // default StateGenerator assigns and not with a selected value.
    StateGenerator stateGenerator = new StateGenerator(typeDescriptor);
    PropertyState state = stateGenerator.generateDefaultState(typeDescriptor);

    return ConfigurationDescriptor.builder()
            .withState(state)
            .withTypes(typeDescriptor)
            .build();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                     ConfigurationDescriptor connectedSystemConfigDescriptor,
                                     ExecutionContext executionContext) {
    // A null descriptor or null state skips straight to the error response at the end.
    if (integrationConfigDescriptor != null && integrationConfigDescriptor.getState() != null) {
      PropertyState rootState = state().setValue(integrationConfigDescriptor.getState());

      // Reads the value under the same key the form declared; any value other than
      // SALESFORCE_VALUE falls through to the error response.
      String oAuthSystem = rootState.getValueAtPath(new PropertyPath("root", OAUTH_SYSTEMS_CHOICES_KEY));

      if(SALESFORCE_VALUE.equals(oAuthSystem)) {
        // A new executor is made per call so it uses this call's access token and proxy settings
        // from executionContext.
        TestSalesforceExecutor salesforceExecutor = new TestSalesforceExecutor(executionContext);
        return salesforceExecutor.execute();
      }
    }

    // Reached for every case not handled above: no descriptor, no state, or a choice other than
    // the single known one.
    return IntegrationResponse.forError(null).build();
  }
}
