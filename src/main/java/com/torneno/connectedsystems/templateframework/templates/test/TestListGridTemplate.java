/*
 * Builds a template whose configuration has two string lists shown with DisplayHint.NORMAL, one
 * editable and one read-only and neither expressionable. The read-only list is pre-filled with two
 * string item states, and the editable one keeps its default state. execute and testConnection
 * throw UnsupportedOperationException, and getConnectedSystemKeys returns an empty set.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TestListGridTemplate implements LegacyConnectedSystemTemplate {

  /**
   * Each key is both a property key in rootType and the map key used to find that property's
   * state.
   */
  private static final String EDITABLE_GRID_KEY = "listGridEditable";
  private static final String READ_ONLY_GRID_KEY = "listGridReadOnly";

  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(Locale locale) {
    return new LegacyConnectedSystemTemplateInfo("list.grid", "List Grid Test Template", "Used to test the NORMAL displayHint of a list property", new ArrayList<>());
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor, PropertyPath updatedProperty,
                                                            ExecutionContext executionContext) {

    // The two list properties differ only in key, label and isReadOnly(true) on the second.
    LocalTypeDescriptor rootType = DomainSpecificLanguage.type().name("rootType").properties(
        DomainSpecificLanguage.listProperty().key(EDITABLE_GRID_KEY)
            .itemType(SystemType.STRING)
            .label("List displayed as an editable grid")
            .displayHint(DisplayHint.NORMAL)
            .isExpressionable(false)
            .build(),
        DomainSpecificLanguage.listProperty().key(READ_ONLY_GRID_KEY)
            .itemType(SystemType.STRING)
            .label("List displayed as a read only grid")
            .displayHint(DisplayHint.NORMAL)
            .isExpressionable(false)
            .isReadOnly(true)
            .build()
    ).build();

    // Generating the root default state creates a state entry for each list property, which the
    // code below looks up by key.
    StateGenerator stateGenerator = new StateGenerator(rootType);
    PropertyState rootPropertyState = stateGenerator.generateDefaultState(rootType);

    // Each list item is its own PropertyState generated from the STRING type and then given a
    // value.
    PropertyState p1 = stateGenerator.generateDefaultState(TypeReference.from(SystemType.STRING));
    p1.setValue("readOnlyValue1");

    PropertyState p2 = stateGenerator.generateDefaultState(TypeReference.from(SystemType.STRING));
    p2.setValue("readOnlyValue2");

    // The array order sets the item order: "readOnlyValue1" first, then "readOnlyValue2".
    PropertyState[] propStateReadOnlyArray = new PropertyState[]{p1, p2};

    // The cast assumes the root state's value is a map from property key to child state.
    Map<String, PropertyState> propertyStateMap = (Map<String, PropertyState>)rootPropertyState.getValue();
    // Arrays.asList returns a fixed-size list backed by the array, holding two items; a missing
    // key would make get return null and this call throw.
    propertyStateMap.get(READ_ONLY_GRID_KEY).setValue(Arrays.asList(propStateReadOnlyArray));

    return ConfigurationDescriptor.builder().withTypes(rootType).withState(rootPropertyState).build();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    // Throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    // Throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> getConnectedSystemKeys() {
    // Collections.emptySet returns an immutable empty set.
    return Collections.emptySet();
  }
}
