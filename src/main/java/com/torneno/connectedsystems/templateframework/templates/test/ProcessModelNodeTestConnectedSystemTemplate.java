/*
 * Offers a fixed configuration type, "local", with two boolean fields and one text field, and
 * execute turns their values into one of three outcomes. It either throws an exception, returns an
 * error response, or returns a success response that echoes the inputs. getConfigurationDescriptor
 * rebuilds the same type on every call and pairs it with a default state when no current
 * descriptor is given, or with the current root state unchanged otherwise. getInfo returns a new
 * info object with no logos on each call, testConnection always throws, and no connected system
 * keys are reported.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ProcessModelNodeTestConnectedSystemTemplate implements LegacyConnectedSystemTemplate {
  public static final String PLUGIN_ID = "test.call.integration";
  public static final String INTEGRATION_ERROR_TITLE = "Unspecified integration error!";
  public static final String LOCAL_TYPE_FOR_TEST = "local";
  public static final String SUCCESS_PROCESS_MODEL = "successCSTFProcessModelTest";
  public static final String RULE_INPUT_VALUE_IN_STATE = "textValueCSTFProcessModelTest";
  public static final String WITH_ERROR_CSTF = "withErrorCSTFProcessModelTest";

  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(final Locale locale) {
    return new LegacyConnectedSystemTemplateInfo(PLUGIN_ID,
        "Process Model Test", "Allows simple tests based on the value of the single field.", new ArrayList<>());
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor, PropertyPath updatedProperty,
      ExecutionContext executionContext) {

    LocalTypeDescriptor configurationType = DomainSpecificLanguage.type().name(LOCAL_TYPE_FOR_TEST)
        .properties(
            DomainSpecificLanguage.booleanProperty().key(SUCCESS_PROCESS_MODEL).label("bool").build(),
            DomainSpecificLanguage.textProperty().key(RULE_INPUT_VALUE_IN_STATE).label("text").build(),
            DomainSpecificLanguage.booleanProperty().key(WITH_ERROR_CSTF).label("bool").build()).
        build();
    ConfigurationDescriptor.ConfigurationDescriptorBuilder builder = ConfigurationDescriptor.builder().withTypes(configurationType);

    // With no current descriptor, a default state is generated for the single type; otherwise the
    // current root state is kept, so values the user has entered carry over.
    if (currentConfigurationDescriptor == null) {
      StateGenerator stateGenerator = new StateGenerator(configurationType);
      PropertyState state = stateGenerator.generateDefaultState(configurationType);
      builder.withState(state);
    } else {
      builder.withState(currentConfigurationDescriptor.getRootState());
    }

    return builder.build();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    final PropertyState rootState = configurationDescriptor.getRootState();
    // Both booleans are unboxed in the conditions below, so a null at either path throws
    // NullPointerException before any response is built.
    final Boolean success = (Boolean) rootState.getValueAtPath(new PropertyPath(SUCCESS_PROCESS_MODEL));
    final Boolean withError = (Boolean) rootState.getValueAtPath(new PropertyPath((WITH_ERROR_CSTF)));
    final Object testValue = rootState.getValueAtPath(new PropertyPath((RULE_INPUT_VALUE_IN_STATE)));

    // The error flag is checked first and wins, so with both booleans true the call still throws
    // instead of succeeding.
    if (withError) {
      throw new IllegalArgumentException("This is an expected error");
    } else if (!success) {
      IntegrationError integrationError = IntegrationError.builder().title(INTEGRATION_ERROR_TITLE)
          .message((String) testValue).build();
      return IntegrationResponse.forError(integrationError).build();
    }

    // Only reached with success true and the error flag false; the map echoes all three values
    // under their property keys.
    Map<String, Object> dataMap = Maps.newHashMap();
    dataMap.put(SUCCESS_PROCESS_MODEL, success);
    dataMap.put(WITH_ERROR_CSTF, withError);
    dataMap.put(RULE_INPUT_VALUE_IN_STATE, testValue);
    return IntegrationResponse.forSuccess(dataMap).build();
  }

  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public Set<String> getConnectedSystemKeys() {
    return new HashSet<>();
  }
}
