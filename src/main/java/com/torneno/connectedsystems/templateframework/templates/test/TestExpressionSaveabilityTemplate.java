/*
 * Builds a template whose configuration nests two local types under one top-level type, both
 * marked expressionable, with the first shown through the EXPRESSION display hint.
 * getConfigurationDescriptor always returns a freshly generated default state for these types.
 * execute and testConnection return null, and getConnectedSystemKeys returns an empty set.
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
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TestExpressionSaveabilityTemplate implements LegacyConnectedSystemTemplate {
  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(Locale locale) {
    // A new info object with an empty logo list is created on each call, whatever the locale.
    return new LegacyConnectedSystemTemplateInfo("test.save.expression", "Expression Saveability Test", "Test template for saving expressions", new ArrayList<>());
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor,
                                                            PropertyPath updatedProperty, ExecutionContext executionContext) {
    // Both nested types hold one text property with the same key "textProperty"; the key only has
    // to be unique within each type.
    LocalTypeDescriptor displayHintDescriptor = LocalTypeDescriptor.builder()
        .name("DisplayHintExpression")
        .properties(DomainSpecificLanguage.textProperty().key("textProperty").label("textProperty").build())
        .build();

    LocalTypeDescriptor gridDescriptor = LocalTypeDescriptor.builder()
        .name("gridDescriptor")
        .properties(DomainSpecificLanguage.textProperty().key("textProperty").label("textProperty").build())
        .build();

    // The two nested types are referenced as properties of the top-level type; only
    // "DisplayHintDescriptor" carries DisplayHint.EXPRESSION, while "GridDescriptorKey" keeps the
    // default hint.
    LocalTypeDescriptor topLevelTypeDescriptor = LocalTypeDescriptor.builder()
        .name("TopLevelTypeDescriptor")
        .properties(DomainSpecificLanguage.localTypeProperty(displayHintDescriptor).key("DisplayHintDescriptor").label("Display As Expression").displayHint(DisplayHint.EXPRESSION).isExpressionable(true).build(),
            DomainSpecificLanguage.localTypeProperty(gridDescriptor).key("GridDescriptorKey").label("GridDescriptor").isExpressionable(true).build())
        .build();

    // The generator is given the top-level type and both nested types it references.
    StateGenerator stateGenerator = new NonTokenizingStateGenerator(topLevelTypeDescriptor, displayHintDescriptor, gridDescriptor);

    // The incoming descriptor and updatedProperty are ignored, so each call returns default values
    // only.
    PropertyState propertyState = stateGenerator.generateDefaultState(topLevelTypeDescriptor);

    // withTypes lists the same three descriptors passed to the generator, so every type referenced
    // by the state is registered.
    return ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withTypes(topLevelTypeDescriptor, displayHintDescriptor, gridDescriptor)
        .build();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    // Returns null.
    return null;
  }

  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    // Returns null.
    return null;
  }

  @Override
  public Set<String> getConnectedSystemKeys() {
    // An empty key set is returned.
    return new HashSet<>();
  }
}
