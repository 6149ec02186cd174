/*
 * Integration template that counts its own calls and simulates expired OAuth tokens. Each
 * getConfigurationDescriptor or execute call first writes the integer "fieldToMutate" plus one
 * back into the given descriptor's root state, then decides whether to throw
 * ExpiredTokenException. Attempts 1 and 2 throw in both methods, and configuration also throws on
 * every attempt while "booleanField" is true. Callers build the starting descriptor with
 * generateInitialConfigDescriptor and read the counter with getIntegerFieldValue.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.booleanProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.google.common.collect.ImmutableMap;

@TemplateId(name = "testMutatingOAuthIntegrationTemplate")
public class TestMutatingOAuthIntegrationTemplate implements IntegrationTemplate {

  /**
   * Key under which execute reports the counter in its success result.
   */
  public static final String VALUE_KEY = "value";
  /**
   * Start value of the counter: if attempts 1, 2 and 3 of execute receive the same state object,
   * it goes 0 to 1, 2 and 3, the first two throw, and the result maps "value" to 3.
   */
  public static final int INITIAL_FIELD_VALUE = 0;
  private static final String fieldToMutate = "fieldToMutate";
  private static final String booleanField = "booleanField";
  /**
   * Built from the same keys used when declaring the properties, so reads and writes reach the
   * fields generateInitialConfigDescriptor creates.
   */
  private static final PropertyPath PATH_TO_INT_FIELD = new PropertyPath(fieldToMutate);
  private static final PropertyPath PATH_TO_BOOLEAN_FIELD = new PropertyPath(booleanField);

  /**
   * The counter is bumped before the throw decision, so calls that throw still count.
   */
  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
    // get integerField and increment by 1
    incrementIntegerField(integrationConfigDescriptor);
    // throw ExpiredTokenException if boolean field is set to true or if attempt number < 3
    final Boolean shouldThrow =
        (Boolean) integrationConfigDescriptor.getRootState().getValueAtPath(PATH_TO_BOOLEAN_FIELD);
    // The cast and unboxing need booleanField to hold a Boolean; a null value fails here with
    // NullPointerException rather than ExpiredTokenException.
    if (!shouldThrow && executionContext.getAttemptNumber() >= 3) {
      // Returns the descriptor it was given, carrying the incremented counter.
      return integrationConfigDescriptor;
    } else {
      throw new ExpiredTokenException();
    }
  }


  /**
   * Ignores booleanField: throws on attempts 1 and 2 and succeeds from attempt 3 on.
   */
  @Override
  public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor, ConfigurationDescriptor connectedSystemConfigDescriptor, ExecutionContext executionContext) {
    incrementIntegerField(integrationConfigDescriptor);
    if (executionContext.getAttemptNumber() < 3) {
      throw new ExpiredTokenException();
    }
    // Read after the increment, so the reported value includes this call.
    final ImmutableMap<String, Object> result =
        ImmutableMap.of(VALUE_KEY, getIntegerFieldValue(integrationConfigDescriptor));

    return IntegrationResponse.forSuccess(result).build();
  }

  /**
   * Casting to int unboxes the stored Integer; a null or non-Integer value throws instead of
   * returning.
   */
  public static int getIntegerFieldValue(ConfigurationDescriptor configurationDescriptor) {
    final int value = (int) configurationDescriptor.getRootState().getValueAtPath(PATH_TO_INT_FIELD);
    return value;
  }


  /**
   * Defaults to false, so configuration succeeds from attempt 3.
   */
  public static ConfigurationDescriptor generateInitialConfigDescriptor() {
    return generateInitialConfigDescriptor(false);
  }

  /**
   * With true, getConfigurationDescriptor throws on every attempt while execute still succeeds
   * from attempt 3.
   */
  public static ConfigurationDescriptor generateInitialConfigDescriptor(boolean shouldAlwaysThrowOAuthException) {
    final IntegerPropertyDescriptor textPropertyDescriptor = integerProperty()
        .key(fieldToMutate)
        .label("Field to be mutated")
        .refresh(RefreshPolicy.ALWAYS)
        .build();
    final BooleanPropertyDescriptor booleanPropertyDescriptor = booleanProperty()
        .key(booleanField)
        .build();
    final LocalTypeDescriptor localTypeDescriptor = type()
        .name("localType")
        .properties(textPropertyDescriptor, booleanPropertyDescriptor)
        .build();
    final StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
    // Both fields are overwritten after the default state is generated, so the counter starts at
    // INITIAL_FIELD_VALUE and the flag holds a Boolean.
    final PropertyState propertyState =
        stateGenerator.generateDefaultState(localTypeDescriptor).setValueAtPath(PATH_TO_INT_FIELD, INITIAL_FIELD_VALUE).setValueAtPath(PATH_TO_BOOLEAN_FIELD, shouldAlwaysThrowOAuthException);

    final ConfigurationDescriptor build = ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withTypes(localTypeDescriptor)
        .build();

    return build;
  }

  private void incrementIntegerField(ConfigurationDescriptor configurationDescriptor) {
    final int oldValue = getIntegerFieldValue(configurationDescriptor);
    final int newValue = oldValue + 1;
    // The result of setValueAtPath is not kept, so the new value is only seen if that call changes
    // the root state object itself.
    configurationDescriptor.getRootState().setValueAtPath(PATH_TO_INT_FIELD, newValue);
  }
}
