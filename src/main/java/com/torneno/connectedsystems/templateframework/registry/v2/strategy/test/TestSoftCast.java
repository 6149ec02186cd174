/*
 * Builds test fixtures for moving saved integration configuration between template shapes. Two
 * legacy connected system descriptors are returned: version 1 carries an old and a new integration
 * template, and version 2 carries only the new one. OldTemplate and NewTemplate each build a
 * top-level local type from text, list and nested local-type properties. Their keys largely match,
 * but the properties differ in type, expressionability, item type or display hint. Each template
 * takes the state the generator produces for its types, overwrites chosen paths with non-default
 * values or expressions, and returns it with those types. Both connected system versions share one
 * connected system template that returns a single text-property descriptor.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateIdParser;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference.from;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.listProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.localTypeProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

/**
 * Holder for static fixtures only; the private constructor keeps it from being instantiated.
 */
public final class TestSoftCast {
    private TestSoftCast(){}
    /**
     * Shared by both connected system descriptors, both as the template instance and, through
     * getClass, as the template class. It ignores all three arguments and always returns the basic
     * descriptor labelled "Test Version Three".
     */
    private static ConnectedSystemTemplate testCSVersionThree = (configDescriptor, updatedProperty, executionContext) -> getBasicCsDescriptor("Test Version Three");

    public static List<LegacySingleConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptors() {
        // Both connected system ids use the same raw segment and differ only in version, so the
        // two descriptors describe versions 1 and 2 of one connected system.
        final TemplateId csIdVersion1 = TemplateId.builder().withRawSegment("softCastTest").withVersion(1).build();
        final TemplateId csIdVersion2 = TemplateId.builder().withRawSegment("softCastTest").withVersion(2).build();
        // Derived id is "integrationForSoftCastOldTemplate" at version 1, attached to connected
        // system version 1.
        final IntegrationTemplateDescriptor oldVersion = getIntegrationTemplateDescriptor(
                OldTemplate.class,
                OldTemplate::new,
                1,
                csIdVersion1
        );
        // Sibling of oldVersion under the same connected system version, with id
        // "integrationForSoftCastNewTemplate" version 1; the ids differ only by the class simple
        // name.
        final IntegrationTemplateDescriptor newSibling = getIntegrationTemplateDescriptor(
                NewTemplate.class,
                NewTemplate::new,
                1,
                csIdVersion1
        );
        // Same raw integration id as newSibling but version 2, and attached to connected system
        // version 2.
        final IntegrationTemplateDescriptor newVersion = getIntegrationTemplateDescriptor(NewTemplate.class, NewTemplate::new, 2, csIdVersion2);
        // Version 1 descriptor lists both the old and new integration templates, so both shapes
        // are registered side by side.
        LegacySingleConnectedSystemTemplateDescriptor descriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
                .templateId(csIdVersion1)
                .connectedSystemTemplateFactory(() -> testCSVersionThree)
                .getInfoFunction((locale) ->
                        ConnectedSystemInfo.builder()
                                .localizedName("Soft Cast connected system version 1")
                                .localizedDescription("connected system version 1")
                                .build()
                )
                .integrationTemplateDescriptors(oldVersion, newSibling)
                .connectedSystemTemplateClassFactory(testCSVersionThree::getClass)
                .isOAuth(false)
                .isTestable(false)
                .isInternal(true)
                .isLegacy(true)
                .build();
        // Version 2 descriptor exposes only the new template at integration version 2.
        LegacySingleConnectedSystemTemplateDescriptor descriptor2 = LegacySingleConnectedSystemTemplateDescriptor.builder()
                .templateId(csIdVersion2)
                .connectedSystemTemplateFactory(() -> testCSVersionThree)
                .getInfoFunction((locale) ->
                        ConnectedSystemInfo.builder()
                                .localizedName("Soft Cast connected system version 2")
                                .localizedDescription("connected system version 2")
                                .build()
                )
                .connectedSystemTemplateClassFactory(testCSVersionThree::getClass)
                .integrationTemplateDescriptors(newVersion)
                .isOAuth(false)
                .isTestable(false)
                .isInternal(true)
                .isLegacy(true)
                .build();
        // Version 1 comes first; ImmutableList rejects null elements and cannot be modified by
        // callers.
        return ImmutableList.of(descriptor, descriptor2);
    }


    /**
     * The integration id comes from parsing "integrationForSoftCast" plus the class simple name,
     * and its version is then replaced with the given one. For NewTemplate at version 2 this
     * yields "integrationForSoftCastNewTemplate" version 2, with localized name "integration
     * version 2NewTemplate" (no space between number and class name).
     */
    private static IntegrationTemplateDescriptor getIntegrationTemplateDescriptor(Class<? extends  IntegrationTemplate> integrationTemplate, Supplier<IntegrationTemplate> factory, int version, TemplateId csId) {
        TemplateIdParser parser = new TemplateIdParser();
        TemplateId templateId = parser.parseAndValidate("integrationForSoftCast" + integrationTemplate.getSimpleName());
        // toBuilder keeps the parsed segments and overrides only the version, so whatever version
        // parsing produced is discarded.
        TemplateId integrationId = templateId.toBuilder().withVersion(version).build();
        return IntegrationTemplateDescriptor.builder()
                .templateId(integrationId)
                .getInfoFunction((locale) ->
                        IntegrationTemplateInfo.builder()
                                .localizedName("integration version " + version + integrationTemplate.getSimpleName())
                                .localizedDescription("integration version " + version)
                                .build()
                )
                .integrationTemplateClassFactory(() -> integrationTemplate)
                .integrationTemplateFactory(factory)
                .connectedSystemTemplateId(csId)
                .build();
    }


    /**
     * Target shape: same keys as OldTemplate, with several properties changed so that saved old
     * values no longer fit exactly.
     */
    private static class NewTemplate implements IntegrationTemplate {

        public NewTemplate() {}

        @Override
        public ConfigurationDescriptor getConfigurationDescriptor(
                ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor,
                PropertyPath updatedProperty,
                ExecutionContext executionContext
        ) {
            // A non-null configuration is handed back untouched, so defaults and overrides are
            // built only when none exists yet; updatedProperty is never read.
            if (integrationConfigDescriptor != null) {
                return integrationConfigDescriptor;
            }

            // Compared with OldTemplate, exprToNotExprSystem is no longer expressionable and
            // textToNone becomes an integer property, labelled "textToInt".
            ImmutableList<PropertyDescriptor> systemPropertyDescriptors = ImmutableList.of(
                    textPropertyDescriptor("sameText", false),
                    textPropertyDescriptor("defaultText", false),
                    textPropertyDescriptor("exprToNotExprSystem", false),
                    textPropertyDescriptor("exprToExpr", true),
                    integerProperty()
                            .key("textToNone")
                            .label("textToInt")
                            .build()
            );


            // differentTypeList now holds BOOLEAN items where the old template held INTEGER.
            ImmutableList<PropertyDescriptor> listPropertyDescriptors = ImmutableList.of(
                    listTypePropertyDescriptor("sameList", from(SystemType.INTEGER)),
                    listTypePropertyDescriptor("differentTypeList", from(SystemType.BOOLEAN)),
                    listTypePropertyDescriptor("defaultList", from(SystemType.INTEGER))
            );


            // The nested type reuses the top-level text descriptors, so every nested local
            // property has fields with the same keys and types as the top-level ones.
            LocalTypeDescriptor nestedLocalType = localTypeDescriptor("nested", systemPropertyDescriptors);

            // exprToNonExprLocal is non-expressionable here while the old one is expressionable;
            // basicToExprLocal comes from a helper that adds an expression display hint.
            ImmutableList<LocalTypePropertyDescriptor> localTypeProperties = ImmutableList.of(
                    // This is a basic property for coverage
                    localTypePropertyDescriptor("basicLocal", nestedLocalType, false),
                    // this is an expressionable to expressionable property for coverage
                    localTypePropertyDescriptor("exprToExprLocal", nestedLocalType, true),
                    // this is a legacy expr-expr that will be brought in as a non expressionable new descriptor for coverage
                    localTypePropertyDescriptor("exprToNonExprLocal", nestedLocalType, false),
                    localTypePropertyDisplayHint(nestedLocalType)
            );

            // Order of the top-level properties is text, then list, then local-type properties.
            List<PropertyDescriptor> allpds = new ArrayList<>();
            allpds.addAll(systemPropertyDescriptors);
            allpds.addAll(listPropertyDescriptors);
            allpds.addAll(localTypeProperties);

            LocalTypeDescriptor topLevelType = localTypeDescriptor("topLevel", allpds);
            // The generator receives both local types, the same two registered later through
            // withTypes.
            StateGenerator stateGenerator = new NonTokenizingStateGenerator(topLevelType, nestedLocalType);
            PropertyState propertyState = stateGenerator.generateDefaultState(topLevelType);

            // Each setter changes the state in place and returns the same object; the
            // reassignments only chain the calls.
            propertyState = setTextState(propertyState);
            propertyState = setListState(propertyState);
            propertyState = setLocalState(propertyState);

            return ConfigurationDescriptor.builder()
                    .withTypes(topLevelType, nestedLocalType)
                    .withState(propertyState)
                    .build();
        }

        /**
         * Two-segment path: the basicLocal property, then its nested defaultText field.
         */
        private PropertyState setLocalState(PropertyState propertyState) {
            propertyState.setValueAtPath(
                    path("basicLocal", "defaultText"),
                    "newText"
            );

            return propertyState;
        }

        @Override
        public IntegrationResponse execute(
                ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor,
                ExecutionContext executionContext
        ) {
            return null;
        }

        /**
         * Turns defaultList from its generated value into an expression "{newState}".
         */
        private PropertyState setListState(PropertyState propertyState) {
            propertyState.getPropertyStateAtPath(path("defaultList"))
                    .setType(SystemType.EXPRESSION)
                    .setValue("{newState}");
            return propertyState;
        }

        /**
         * Only defaultText is changed; every other top-level text property keeps the generated
         * value.
         */
        private PropertyState setTextState(PropertyState propertyState) {
            propertyState.setValueAtPath(path("defaultText"), "NotDefault");
            return propertyState;
        }
    }

    /**
     * Declares basicToExprLocal as expressionable with an EXPRESSION display hint; the old
     * template declares the same key expressionable but without a hint.
     */
    private static LocalTypePropertyDescriptor localTypePropertyDisplayHint(LocalTypeDescriptor nestedLocalType) {
        return localTypeProperty(nestedLocalType)
                .key("basicToExprLocal")
                .label("basicToExprLocal")
                .isExpressionable(true)
                .displayHint(DisplayHint.EXPRESSION)
                .build();
    }


    /**
     * Source shape whose saved values exercise each property change made in NewTemplate.
     */
    private static class OldTemplate implements IntegrationTemplate {

        public OldTemplate() {}

        @Override
        public ConfigurationDescriptor getConfigurationDescriptor(
                ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor,
                PropertyPath updatedProperty,
                ExecutionContext executionContext
        ) {
            // As in NewTemplate, an existing configuration is returned unchanged and the update
            // path is ignored.
            if (integrationConfigDescriptor != null) {
                return integrationConfigDescriptor;
            }

            // Here exprToNotExprSystem is expressionable and textToNone is a plain text property.
            ImmutableList<PropertyDescriptor> systemPropertyDescriptors = ImmutableList.of(
                    textPropertyDescriptor("sameText", false),
                    textPropertyDescriptor("defaultText", false),
                    textPropertyDescriptor("exprToNotExprSystem", true),
                    textPropertyDescriptor("exprToExpr", true),
                    textPropertyDescriptor("textToNone", false)
            );


            // All three lists hold INTEGER items.
            ImmutableList<PropertyDescriptor> listPropertyDescriptors = ImmutableList.of(
                    listTypePropertyDescriptor("sameList", from(SystemType.INTEGER)),
                    listTypePropertyDescriptor("differentTypeList", from(SystemType.INTEGER)),
                    listTypePropertyDescriptor("defaultList", from(SystemType.INTEGER))
            );


            LocalTypeDescriptor nestedDescriptor = localTypeDescriptor("nested", systemPropertyDescriptors);

            // Unlike NewTemplate, exprToNonExprLocal is expressionable here and basicToExprLocal
            // is built without a display hint.
            ImmutableList<LocalTypePropertyDescriptor> localTypeProperties = ImmutableList.of(
                    // This is a basic property for coverage
                    localTypePropertyDescriptor("basicLocal", nestedDescriptor, false),
                    // this is an expr-expr property for coverage
                    localTypePropertyDescriptor("exprToExprLocal", nestedDescriptor, true),
                    // this is a legacy expr-expr that will be brought in as a non expressionable new descriptor for coverage
                    localTypePropertyDescriptor("exprToNonExprLocal", nestedDescriptor, true),
                    localTypePropertyDescriptor("basicToExprLocal", nestedDescriptor, true)

            );

            List<PropertyDescriptor> allpds = new ArrayList<>();
            allpds.addAll(systemPropertyDescriptors);
            allpds.addAll(listPropertyDescriptors);
            allpds.addAll(localTypeProperties);

            LocalTypeDescriptor topLevelType = localTypeDescriptor("topLevel", allpds);
            StateGenerator stateGenerator = new NonTokenizingStateGenerator(topLevelType, nestedDescriptor);
            PropertyState propertyState = stateGenerator.generateDefaultState(topLevelType);

            propertyState = setTextState(propertyState);
            propertyState = setListState(propertyState);
            propertyState = setLocalType(propertyState);


            return ConfigurationDescriptor.builder()
                    .withTypes(topLevelType, nestedDescriptor)
                    .withState(propertyState).build();
        }

        /**
         * Sets values at two levels: nested fields inside basicLocal and basicToExprLocal, and
         * whole local-type properties replaced by expressions.
         */
        private PropertyState setLocalType(PropertyState propertyState) {
            propertyState.setValueAtPath(
                    path("basicLocal", "sameText"),
                    "oldText"
            );

            // Makes the nested exprToExpr field inside basicLocal an expression "expr".
            propertyState.getPropertyStateAtPath(path("basicLocal", "exprToExpr"))
                    .setValue("expr")
                    .setType(SystemType.EXPRESSION);

            // The whole exprToExprLocal value becomes an expression "{oldExpr}" rather than a
            // nested record.
            propertyState.getPropertyStateAtPath(path("exprToExprLocal"))
                    .setType(SystemType.EXPRESSION)
                    .setValue("{oldExpr}");

            // Same expression on exprToNonExprLocal, whose new declaration no longer accepts
            // expressions.
            propertyState.getPropertyStateAtPath(path("exprToNonExprLocal"))
                    .setType(SystemType.EXPRESSION)
                    .setValue("{oldExpr}");
            propertyState.setValueAtPath(path("basicToExprLocal", "sameText"), "oldText");
            return propertyState;
        }

        /**
         * sameList and differentTypeList become expressions; defaultList keeps its generated
         * value.
         */
        private PropertyState setListState(PropertyState propertyState) {
            propertyState.getPropertyStateAtPath(path("sameList"))
                    .setType(SystemType.EXPRESSION)
                    .setValue("{oldExpr}");

            propertyState.getPropertyStateAtPath(path("differentTypeList"))
                    .setType(SystemType.EXPRESSION)
                    .setValue("{oldExpr}");
            return propertyState;
        }


        private PropertyState setTextState(PropertyState propertyState) {
            propertyState.setValueAtPath(path("sameText"), "sameText");
            // exprToNotExprSystem holds an expression here but is non-expressionable in
            // NewTemplate.
            propertyState.getPropertyStateAtPath(path("exprToNotExprSystem"))
                    .setValue("Expressions")
                    .setType(SystemType.EXPRESSION);

            propertyState.getPropertyStateAtPath(path("exprToExpr"))
                    .setValue("expressions")
                    .setType(SystemType.EXPRESSION);
            propertyState.setValueAtPath(path("textToLocal"), "willNotAppear");
            return propertyState;
        }

        @Override
        public IntegrationResponse execute(
                ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor,
                ExecutionContext executionContext
        ) {
            // Running OldTemplate always throws UnsupportedOperationException.
            throw new UnsupportedOperationException("Execution has not been built");
        }


    }





    /**
     * Key doubles as the label, so the property label always equals its key.
     */
    private static LocalTypePropertyDescriptor localTypePropertyDescriptor(
            String key,
            LocalTypeDescriptor localTypeDescriptor,
            boolean isExpressionable
    ) {
        return localTypeProperty(localTypeDescriptor)
                .key(key)
                .label(key)
                .isExpressionable(isExpressionable)
                .build();
    }


    /**
     * Builds a list property whose label equals its key and whose items have the given type
     * reference.
     */
    private static ListTypePropertyDescriptor listTypePropertyDescriptor(String key, TypeReference typeReference) {
        return listProperty()
                .key(key)
                .label(key)
                .itemType(typeReference)
                .build();
    }


    /**
     * Builds a text property whose label equals its key, with expressionability set by the caller.
     */
    private static TextPropertyDescriptor textPropertyDescriptor(String key, boolean isExpressionable) {
        return textProperty()
                .key(key)
                .label(key)
                .isExpressionable(isExpressionable)
                .build();
    }

    /**
     * Builds a named local type holding the given property descriptors in list order.
     */
    private static LocalTypeDescriptor localTypeDescriptor(String name, List<PropertyDescriptor> pds) {
        return type()
                .name(name)
                .properties(pds)
                .build();
    }


    /**
     * Each string becomes one path segment, so path("basicLocal", "sameText") names the sameText
     * field inside basicLocal; the cast passes the strings as the Object array itself.
     */
    private static PropertyPath path(String ...path) {
        return new PropertyPath((Object[]) path);
    }




    /**
     * Builds the connected system configuration: a "csType" local type with one text property
     * "textType" whose label is the given text, plus the generator's state for that type.
     */
    private static ConfigurationDescriptor getBasicCsDescriptor(String label) {
        LocalTypeDescriptor localType = type()
                .name("csType")
                .properties(textProperty()
                        .key("textType")
                        .label(label)
                        .build()
                ).build();
        StateGenerator stateGenerator = new NonTokenizingStateGenerator(localType);
        PropertyState propertyState = stateGenerator.generateDefaultState(localType);
        return ConfigurationDescriptor.builder()
                .withState(propertyState)
                .withTypes(localType)
                .build();
    }

}
