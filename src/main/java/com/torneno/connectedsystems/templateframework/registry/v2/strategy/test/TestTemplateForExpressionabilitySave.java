/*
 * Registers a test connected system with one integration whose configuration offers an
 * expressionable property of each basic kind plus a local type, for testing how such values are
 * saved. getConnectedSystemTemplateDescriptor builds the integration descriptor and the connected
 * system descriptor that lists it, and both carry the same connected system template id. The
 * descriptors' factories create the two nested template classes. Both templates return a supplied
 * descriptor unchanged and build a fresh one with default state only when passed null. The
 * integration's execute reads each top-level property from the root state and returns the values,
 * unwrapped from PropertyState, in a success response.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds a variety of expressionable properties for save tests
 */
public final class TestTemplateForExpressionabilitySave {

    /**
     * Private so the class is reached only through its static descriptor method.
     */
    private TestTemplateForExpressionabilitySave() {

    }

    /**
     * Each call builds new descriptor objects. The integration records connectedSystemTemplateId
     * as its owner, and the connected system descriptor uses that same id as its own templateId.
     */
    public static LegacySingleConnectedSystemTemplateDescriptor getConnectedSystemTemplateDescriptor() {
        TemplateId integrationId = TemplateId.builder().withRawSegment("testExpressionSaveabilityIntegration").build();
        TemplateId connectedSystemTemplateId = TemplateId.builder().withRawSegment("expressionsave").build();

        // The factories are constructor references, so each invocation yields a new template
        // instance, while the class factory supplies the type without creating one.
        IntegrationTemplateDescriptor integrationTemplateDescriptor =
            new IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder().templateId(integrationId)
                .integrationTemplateFactory(ExpressionabilityIntegrationTemplate::new)
                .integrationTemplateClassFactory(() -> ExpressionabilityIntegrationTemplate.class)
                .getInfoFunction(locale -> IntegrationTemplateInfo.builder().localizedName("expression save integration")
                    .localizedDescription("expression save integration").build())
                    .connectedSystemTemplateId(connectedSystemTemplateId)
                .build();

        // isInternal is true here, while the throwing-integrations test system passes false. OAuth
        // and testability are both switched off.
        LegacySingleConnectedSystemTemplateDescriptor descriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
            .templateId(connectedSystemTemplateId)
            .connectedSystemTemplateFactory(ExpressionabilityConnectedSystemTemplate::new)
            .getInfoFunction(
                locale -> ConnectedSystemInfo.builder()
                    .localizedName("Expression Save Connected Save")
                    .localizedDescription("Expression Save Connected Save")
                    .build())
            .integrationTemplateDescriptors(integrationTemplateDescriptor)
            .connectedSystemTemplateClassFactory(() -> ExpressionabilityConnectedSystemTemplate.class)
            .isOAuth(false)
            .isTestable(false)
            .isInternal(true)
            .build();
        return descriptor;
    }

    /**
     * Its configuration is a type named "test" with no properties, so the connected system
     * contributes no values to the integration.
     */
    public static class ExpressionabilityConnectedSystemTemplate implements ConnectedSystemTemplate {

        @Override
        public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor,
                                                                  PropertyPath updatedProperty, ExecutionContext executionContext) {
            // Since we fully provide configuration descriptor in the beginning we simply return the provided descriptor
            if (configDescriptor != null) {
                return configDescriptor;
            }
            // properties() is called with no arguments, which gives a type with zero properties.
            LocalTypeDescriptor localTypeDescriptor = DomainSpecificLanguage.type()
                .name("test")
                .properties()
                .build();
            StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
            // The default state is generated from the same type the descriptor declares, so state
            // and type stay in step.
            PropertyState propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);
            return ConfigurationDescriptor.builder().withState(propertyState).withType(localTypeDescriptor).build();
        }
    }

    /**
     * Its configuration covers text, text with choices, integer, double, boolean, document,
     * integer list and local type properties. execute echoes their current values back.
     */
    public static class ExpressionabilityIntegrationTemplate implements IntegrationTemplate {

        @Override
        public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor, PropertyPath updatedProperty,
                ExecutionContext executionContext) {
            // Since we fully provide configuration descriptor in the beginning we simply return the provided descriptor
            if (integrationConfigDescriptor != null) {
                return integrationConfigDescriptor;
            }

            // local type referenced by the local type property of the top level type
            LocalTypeDescriptor localType = LocalTypeDescriptor.builder()
                    .name("localType")
                    .properties(
                        DomainSpecificLanguage.textProperty().key("localTypeTextProperty").label("localTypeTextProperty").build()
                    ).build();

            // Each of the eight properties is expressionable and shown with the EXPRESSION hint.
            // The list's items are INTEGER. The last property refers to localType, which is why
            // localType is also handed to the StateGenerator and to withTypes below.
            LocalTypeDescriptor topLevel = LocalTypeDescriptor.builder()
                    .name("topLevel")
                    .properties(
                        DomainSpecificLanguage.textProperty().key("expressionableTextProperty").label("Expressionable Text Property").isExpressionable(true).displayHint(DisplayHint.EXPRESSION).build(),
                        DomainSpecificLanguage.textProperty().key("expressionableTextPropertyWithChoices").label("Expressionable Text Property Dropdown")
                                .choices(
                                    DomainSpecificLanguage.choice().name("Choice 1").value("expressionableTextPropertyChoice1").build(),
                                    DomainSpecificLanguage.choice().name("Choice 2").value("expressionableTextPropertyChoice2").build()
                                ).isExpressionable(true).displayHint(DisplayHint.EXPRESSION).build(),
                        DomainSpecificLanguage.integerProperty().key("expressionableIntegerProperty").label("Expressionable Integer Property").isExpressionable(true).displayHint(DisplayHint.EXPRESSION).build(),
                        DomainSpecificLanguage.doubleProperty().key("expressionableDoubleProperty").label("Expressionable Double Property").isExpressionable(true).displayHint(DisplayHint.EXPRESSION).build(),
                        DomainSpecificLanguage.booleanProperty().key("expressionableBooleanProperty").label("Expressionable Boolean Property").isExpressionable(true).displayHint(DisplayHint.EXPRESSION).build(),
                        DomainSpecificLanguage.documentProperty().key("expressionableDocumentProperty").label("Expressionable Document Property").isExpressionable(true).displayHint(DisplayHint.EXPRESSION).build(),
                        DomainSpecificLanguage.listProperty().key("expressionableListProperty").label("Expressionable List Property").isExpressionable(true).displayHint(DisplayHint.EXPRESSION).itemType(SystemType.INTEGER).build(),
                        DomainSpecificLanguage.localTypeProperty(localType).key("localTypeProperty").label("Expressionable Local Type Property").displayHint(DisplayHint.EXPRESSION).isExpressionable(true).build()
                    ).build();

            // Both types are given so that the generator can resolve localTypeProperty's reference
            // to localType while building the defaults.
            StateGenerator stateGenerator = new StateGenerator(
                    topLevel, localType
            );
            // The root of the default state is topLevel; localType appears only as the value of
            // localTypeProperty.
            PropertyState propertyState = stateGenerator.generateDefaultState(topLevel);
            return ConfigurationDescriptor.builder().withState(propertyState).withTypes(topLevel, localType).build();
        }

        @Override
        public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor, ExecutionContext executionContext) {

            // Lists the keys of topLevel in declaration order. A key left out here is not returned
            // by execute.
            String[] keys = new String[] {"expressionableTextProperty", "expressionableTextPropertyWithChoices", "expressionableIntegerProperty", "expressionableDoubleProperty", "expressionableBooleanProperty", "expressionableDocumentProperty", "expressionableListProperty", "localTypeProperty"};
            Map<String,Object> execMap = new HashMap<>();

            for (String key: keys) {
                // integrationConfigDescriptor must not be null, or getRootState throws
                // NullPointerException.
                Object propertyValue = integrationConfigDescriptor.getRootState().getValueAtPath(new PropertyPath(key));

                // A list value arrives as PropertyState elements and is unwrapped; for example
                // [state(1), state(2)] becomes [1, 2]. An element that is not a PropertyState
                // causes a ClassCastException.
                if(propertyValue instanceof List) {
                    List list = (List) propertyValue;
                    propertyValue = (Object) list.stream().map(value -> ((PropertyState) value).getValue()).collect(Collectors.toList());
                }else if (propertyValue instanceof Map) {
                    Map<String,Object> propertyValueMap = (Map<String, Object>) propertyValue;
                    // A local type value arrives as a map from field key to PropertyState. It is
                    // rebuilt with unwrapped values, e.g. {localTypeTextProperty: state("a")}
                    // becomes {localTypeTextProperty: "a"}. A null field value is kept under its
                    // key.
                    propertyValue = (Object) propertyValueMap.entrySet().stream()
                        .map(entry -> {
                            String simpleEntryKey = entry.getKey();
                            Object simpleEntryValue = ((PropertyState) entry.getValue()).getValue();
                            // SimpleEntry accepts a null value, and the collect call below uses
                            // HashMap.put rather than Collectors.toMap, which rejects null values.
                            // Together they let an empty field survive.
                            AbstractMap.SimpleEntry<String, Object> simpleEntry = new AbstractMap.SimpleEntry<>(simpleEntryKey, simpleEntryValue);
                            return simpleEntry;
                        }).collect(HashMap<String, Object>::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);
                }

                // Text, numbers, booleans and documents are stored exactly as getValueAtPath
                // returned them; HashMap also accepts a null value.
                execMap.put(key, propertyValue);
            }

            // The response map is a HashMap, so callers should look values up by key rather than
            // rely on their order.
            return IntegrationResponse.forSuccess(execMap).build();
        }
    }


}
