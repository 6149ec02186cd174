/*
 * Internal test connected system paired with one integration, both served by this single class,
 * used to check expression support on nested form fields. descriptor() wires the class into a
 * connected system descriptor and an integration descriptor, each of which creates fresh instances
 * through the constructor reference. The connected system form is one text field. The integration
 * form is built once, on the first call, as a three-level type tree (top holds outer, outer holds
 * inner) plus a list and an expressionable double at the top. Later calls return the stored
 * descriptor unchanged, and execution is not supported.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.documentProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.doubleProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.listProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DoublePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

/**
 * Implements both template interfaces, so the three-argument getConfigurationDescriptor serves the
 * connected system form and the four-argument one serves the integration form.
 */
public class TestExpressionGenerationTemplate implements ConnectedSystemTemplate, IntegrationTemplate {

  public static LegacySingleConnectedSystemTemplateDescriptor descriptor() {
    // The same TemplateId object names the connected system and is passed as the integration's
    // connectedSystemTemplateId, which attaches the integration to it.
    TemplateId connectedSystemTemplateId = TemplateId.parse("expressionGeneration");
    // Read-only integration whose instance factory and class factory both resolve to this class.
    IntegrationTemplateDescriptor integrationTemplateDescriptor = IntegrationTemplateDescriptor.builder()
        .templateId(TemplateId.parse("expressionGenerationIntegration"))
        .connectedSystemTemplateId(connectedSystemTemplateId)
        .integrationTemplateFactory(TestExpressionGenerationTemplate::new)
        .getInfoFunction(l -> IntegrationTemplateInfo.builder()
            .localizedDescription("Expression Generation")
            .localizedName("Expression Generation")
            .build())
        .integrationTemplateClassFactory(() -> TestExpressionGenerationTemplate.class)
        .isWrite(false)
        .build();

    // Not OAuth, internal and not testable; the integration descriptor built above is its only
    // integration.
    LegacySingleConnectedSystemTemplateDescriptor descriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
        .templateId(connectedSystemTemplateId)
        .integrationTemplateDescriptors(integrationTemplateDescriptor)
        .isOAuth(false)
        .connectedSystemTemplateClassFactory(() -> TestExpressionGenerationTemplate.class)
        .connectedSystemTemplateFactory(TestExpressionGenerationTemplate::new)
        .isInternal(true)
        .isTestable(false)
        .getInfoFunction(c -> ConnectedSystemInfo.builder()
            .localizedName("Expression Generation")
            .localizedDescription("Expression Generation")
            .build())
        .build();

    return descriptor;
  }

  /**
   * Ignores the incoming descriptor and rebuilds a single-text-field form with default state on
   * every call.
   */
  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor configDescriptor,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    LocalTypeDescriptor connectedSystemType =
        type()
            .name("csType")
            .properties(textProperty().key("textType").label("Text Type").build())
            .build();

    StateGenerator stateGenerator = new StateGenerator(connectedSystemType);
    PropertyState state = stateGenerator.generateDefaultState(connectedSystemType);

    return ConfigurationDescriptor.builder()
                                  .withState(state)
                                  .withTypes(connectedSystemType)
                                  .build();
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor integrationConfigDescriptor,
      ConfigurationDescriptor connectedSystemConfigDescriptor,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    // Once a form exists it is returned untouched, so later edits never reshape the type tree.
    if (integrationConfigDescriptor != null) {
      return integrationConfigDescriptor;
    }

    // Innermost level, with one property of each kind (text, integer, double, document and a
    // string list), none of them labelled.
    LocalTypeDescriptor innerType =
        LocalTypeDescriptor.builder()
                           .name("inner")
                           .properties(
                               textProperty().key("text").build(),
                               integerProperty().key("integer").build(),
                               doubleProperty().key("double").build(),
                               documentProperty().key("document").build(),
                               listProperty().key("list").itemType(SystemType.STRING).build())
                           .build();

    // Middle level: a single expressionable property typed by inner, which gives the top a path
    // such as outer, inner, text.
    LocalTypeDescriptor outerType =
        LocalTypeDescriptor.builder()
                           .name("outer")
                           .properties(
                               LocalTypePropertyDescriptor.builder().key("inner")
                                                  .isExpressionable(true)
                                                  .label("inner")
                                                  .type(innerType)
                                                  .build())
                           .build();
    // Reuses the key list, but at the top level, so it does not clash with the list inside inner.
    ListTypePropertyDescriptor outerList = ListTypePropertyDescriptor.builder().itemType(SystemType.STRING)
                                                         .key("list").
                                                             label("List Type").build();
    // Expressionable and carrying the EXPRESSION display hint, unlike the plain double inside
    // inner.
    PropertyDescriptor outerSystem = DoublePropertyDescriptor.builder().key("double")
                                                     .label("Double Type")
                                                     .isExpressionable(true)
                                                     .displayHint(DisplayHint.EXPRESSION)
                                                     .build();
    // Root type with three properties: the nested outer tree, a string list and the double.
    LocalTypeDescriptor topLevelType = LocalTypeDescriptor.builder()
                                                          .name("top")
                                                          .properties(
                                                              LocalTypePropertyDescriptor.builder().label("Local Type")
                                                                                 .key("outer")
                                                                                 .type(outerType)
                                                                                 .isExpressionable(true)
                                                                                 .build(),
                                                              outerList,
                                                              outerSystem
                                                          )
                                                          .build();


    // The generator receives every type the tree uses so that the nested local-type properties can
    // be resolved, and generation starts at top. withTypes below registers the same three types
    // with the descriptor.
    StateGenerator stateGenerator = new StateGenerator(topLevelType, outerType, innerType);
    PropertyState state = stateGenerator.generateDefaultState(topLevelType);

    return ConfigurationDescriptor.builder()
                                  .withState(state)
                                  .withTypes(topLevelType, outerType, innerType)
                                  .build();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                     ConfigurationDescriptor connectedSystemConfigDescriptor,
                                     ExecutionContext executionContext) {
    // Only configuration is covered here; every execution attempt throws.
    throw new UnsupportedOperationException();
  }
}
