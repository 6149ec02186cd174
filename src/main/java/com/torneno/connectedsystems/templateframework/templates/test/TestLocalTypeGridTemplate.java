/*
 * Defines a legacy connected system template whose configuration nests local types three deep, to
 * show how fields display inside a grid. The root type "rootType" holds one local-type property,
 * "gridType", of type "TopLevelGrid". That type mixes seven property kinds, and its last property
 * is itself of type "secondLevelLocalType". getConfigurationDescriptor builds all three types from
 * scratch on each call and pairs them with default state for the root. execute and testConnection
 * always throw, so the template only serves configuration.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.choice;
import static com.torneno.connectedsystems.DomainSpecificLanguage.doubleProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.encryptedTextProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.listProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.localTypeProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Holds no fields, so every call builds its result from constants alone.
 */
public class TestLocalTypeGridTemplate implements LegacyConnectedSystemTemplate {

  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(Locale locale) {
      // The locale is ignored, so the same name and description come back for any locale, along
      // with a new empty list on each call.
      return new LegacyConnectedSystemTemplateInfo("local.grid", "Local Type Grid Test Template", "Used to test display of fields within a grid.", new ArrayList<>());
  }

  /**
   * None of the three arguments is read: each call returns a new descriptor, so its state carries
   * no values from currentConfigurationDescriptor and does not depend on which property changed.
   */
  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor, PropertyPath updatedProperty,
                                                            ExecutionContext executionContext) {

    // Innermost type; it has to exist before nestedLocalTypeDescriptor is built, because the
    // middle type's last property takes it as its type.
    final LocalTypeDescriptor superNestedLocalTypeDescriptor = type()
        .name("secondLevelLocalType")
        .properties(
            textProperty()
                .label("Text Property")
                .key("textProperty")
                .build(),
            integerProperty()
                .label("Integer Property")
                .key("integerProperty")
                .build()
        ).build();

    // Middle type with one property of each kind: only the text property is expressionable, the
    // dropdown is a text property limited to the single choice "a", the encrypted field is
    // import-customizable, and the list holds STRING items.
    final LocalTypeDescriptor nestedLocalTypeDescriptor = type()
        .name("TopLevelGrid")
        .properties(
            textProperty()
                .label("Text Property")
                .key("textProperty")
                .isExpressionable(true)
                .build(),
            integerProperty()
                .label("Integer Property")
                .key("integerProperty")
                .build(),
            doubleProperty()
                .label("Double Property")
                .key("doubleProperty")
                .build(),
            textProperty()
                .label("Dropdown Property")
                .key("dropdownProperty")
                .choices(
                    choice()
                        .name("a")
                        .value("a")
                        .build()
                ).build(),
            encryptedTextProperty()
                .label("Encrypted Text Property")
                .key("encryptedTextProperty")
                .isImportCustomizable(true)
                .build(),
            listProperty()
                .label("List Type Property")
                .key("listTypeProperty")
                .itemType(SystemType.STRING)
                .build(),
            localTypeProperty(superNestedLocalTypeDescriptor)
                .label("Local Type Property")
                .key("localTypeProperty")
                .build()
        ).build();

    // Root type with one expressionable property, gridType, of the middle type, carrying both
    // instruction text and a description.
    final LocalTypeDescriptor localTypeDescriptor = type()
        .name("rootType")
        .properties(
            localTypeProperty(nestedLocalTypeDescriptor)
                .label("Grid Type")
                .key("gridType")
                .isExpressionable(true)
                .instructionText("this is an instruction")
                .description("this is a description")
                .build()
        ).build();

    // The generator receives all three types, so every type reachable from the root is known to it
    // when the default state is built.
    final StateGenerator stateGenerator = new NonTokenizingStateGenerator(
        superNestedLocalTypeDescriptor,
        nestedLocalTypeDescriptor,
        localTypeDescriptor
    );
    // Default state is requested for the root type only; it becomes the descriptor's root state
    // below.
    final PropertyState rootPropertyState = stateGenerator.generateDefaultState(localTypeDescriptor);

    // All three types go into the descriptor next to the state, in an order that differs from the
    // order they were built in.
    return ConfigurationDescriptor.builder()
        .withTypes(superNestedLocalTypeDescriptor, localTypeDescriptor, nestedLocalTypeDescriptor)
        .withState(rootPropertyState)
        .build();
  }

  /**
   * Configuration-only template: any attempt to run it fails with UnsupportedOperationException.
   */
  @Override
  public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor,
                                     ExecutionContext executionContext) {
    throw new UnsupportedOperationException();
  }

  /**
   * Connection testing is likewise unsupported.
   */
  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    throw new UnsupportedOperationException();
  }

  /**
   * A new empty set on each call, so the template declares no connected system keys.
   */
  @Override
  public Set<String> getConnectedSystemKeys() {
    return new HashSet<>();
  }
}
