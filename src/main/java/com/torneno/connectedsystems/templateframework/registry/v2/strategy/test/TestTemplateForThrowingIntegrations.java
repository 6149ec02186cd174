/*
 * Registers a test connected system with three integrations that each fail at a different stage.
 * One throws while getting its configuration, one annotated READ throws on execute, and one
 * annotated WRITE throws on execute. getConnectedSystemTemplateDescriptor builds each integration
 * id from "plugin" plus one of the public constants. It ties each integration to the connected
 * system id and lists all three on the connected system descriptor. The connected system and the
 * two integrations that fail on execute return a supplied configuration unchanged; otherwise they
 * build an empty "test" type with default state.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

import java.util.HashMap;

/**
 * Test connected system whose integrations throw when getting their configuration or when executing.
 */
public final class TestTemplateForThrowingIntegrations {

    /**
     * The three integration constants become the second segment of the integration ids, so callers
     * can use them to pick out the integration whose failure they want.
     */
    public static final String CONFIG_FAIL_TEMPLATE_ID = "integrationConfigException";
    public static final String INTEGRATION_READ_EXCEPTION_TEMPLATE_ID = "integrationReadException";
    public static final String INTEGRATION_WRITE_EXCEPTION_TEMPLATE_ID = "integrationWriteException";
    /**
     * Used as the single segment of the connected system template id, which each integration also
     * records as its owner.
     */
    public static final String CS_TEMPLATE_ID = "testintegrationexceptions";


    /**
     * Private so the class is reached only through its static descriptor method.
     */
    private TestTemplateForThrowingIntegrations() {

    }

    /**
     * integrationId is reassigned for each integration. The reassignment does not affect
     * descriptors already built, because each builder received the id object when templateId was
     * called.
     */
    public static LegacySingleConnectedSystemTemplateDescriptor getConnectedSystemTemplateDescriptor() {
        // Integration ids have two segments, "plugin" then the constant, while the connected
        // system id built next has just one.
        TemplateId integrationId = TemplateId.builder().withRawSegment("plugin").withRawSegment(CONFIG_FAIL_TEMPLATE_ID).build();
        TemplateId connectedSystemTemplateId = TemplateId.builder().withRawSegment(CS_TEMPLATE_ID).build();

        // The factories are constructor references, so each invocation creates a new template
        // instance.
        IntegrationTemplateDescriptor getConfigFail =
                new IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder().templateId(integrationId)
                        .integrationTemplateFactory(ConfigurationThrowsIntegrationTemplate::new)
                        .integrationTemplateClassFactory(() -> ConfigurationThrowsIntegrationTemplate.class)
                        .getInfoFunction(
                                locale -> IntegrationTemplateInfo
                                        .builder()
                                        .localizedName("integration config exception")
                                        .localizedDescription("integration config exception")
                                        .build())
                        .connectedSystemTemplateId(connectedSystemTemplateId).build();

        // The same two-segment form is used with the read constant.
        integrationId = TemplateId.builder().withRawSegment("plugin").withRawSegment(INTEGRATION_READ_EXCEPTION_TEMPLATE_ID).build();
        IntegrationTemplateDescriptor readExecuteFail =
            new IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder().templateId(integrationId)
                .integrationTemplateFactory(ReadExecuteThrowsIntegrationTemplate::new)
                .integrationTemplateClassFactory(() -> ReadExecuteThrowsIntegrationTemplate.class)
                .getInfoFunction(
                    locale -> IntegrationTemplateInfo
                        .builder()
                        .localizedName("integration read exception")
                        .localizedDescription("integration read exception")
                        .build())
                .connectedSystemTemplateId(connectedSystemTemplateId).build();

        // The same two-segment form is used with the write constant.
        integrationId = TemplateId.builder().withRawSegment("plugin").withRawSegment(INTEGRATION_WRITE_EXCEPTION_TEMPLATE_ID).build();
        IntegrationTemplateDescriptor writeExecuteFail =
            new IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder().templateId(integrationId)
                .integrationTemplateFactory(WriteExecuteThrowsIntegrationTemplate::new)
                .integrationTemplateClassFactory(() -> WriteExecuteThrowsIntegrationTemplate.class)
                .getInfoFunction(
                    locale -> IntegrationTemplateInfo
                        .builder()
                        .localizedName("integration write exception")
                        .localizedDescription("integration write exception")
                        .build())
                .connectedSystemTemplateId(connectedSystemTemplateId).build();

        // All three integrations are listed under one connected system. Unlike the expression-save
        // test system, isInternal is false here.
        LegacySingleConnectedSystemTemplateDescriptor descriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
                .templateId(connectedSystemTemplateId)
                .connectedSystemTemplateFactory(IntegrationThrowsConnectedSystemTemplate::new)
                .getInfoFunction(
                        locale -> ConnectedSystemInfo.builder()
                                .localizedName("Integration Exceptions Connected System")
                                .localizedDescription("Integration Exceptions Connected System")
                                .build())
                .integrationTemplateDescriptors(getConfigFail, readExecuteFail, writeExecuteFail)
                .connectedSystemTemplateClassFactory(() -> IntegrationThrowsConnectedSystemTemplate.class)
                .isOAuth(false)
                .isTestable(false)
                .isInternal(false)
                .build();
        return descriptor;
    }

    /**
     * Its configuration is a type named "test" with no properties, so it contributes no values to
     * the integrations.
     */
    public static class IntegrationThrowsConnectedSystemTemplate implements ConnectedSystemTemplate {

        @Override
        public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor,
                                                                  PropertyPath updatedProperty, ExecutionContext executionContext) {
            // Since we fully provide configuration descriptor in the beginning we simply return the provided descriptor
            if (configDescriptor != null) {
                return configDescriptor;
            }
            LocalTypeDescriptor localTypeDescriptor = DomainSpecificLanguage.type()
                    .name("test")
                    .properties()
                    .build();
            StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
            PropertyState propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);
            return ConfigurationDescriptor.builder().withState(propertyState).withType(localTypeDescriptor).build();
        }
    }
    /**
     * getConfigurationDescriptor throws even when a descriptor is supplied, so no configuration
     * can ever be obtained from this template. Its execute succeeds with an empty result. It
     * carries no IntegrationTemplateType annotation, unlike the two templates that follow.
     */
    public static class ConfigurationThrowsIntegrationTemplate implements IntegrationTemplate {

        @Override
        public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor, PropertyPath updatedProperty,
                ExecutionContext executionContext) {
            // Each of the three templates throws with a different message, so a caller can tell
            // which stage failed by the text.
            throw new RuntimeException("GetConfigurationException");
        }

        @Override
        public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor, ExecutionContext executionContext) {

            // The raw HashMap is empty, so a successful call returns no values.
            return IntegrationResponse.forSuccess(new HashMap()).build();
        }


    }

    /**
     * The READ policy is the only declared difference from the write template, apart from the
     * exception message.
     */
    @IntegrationTemplateType(IntegrationTemplateRequestPolicy.READ)
    public static class ReadExecuteThrowsIntegrationTemplate implements IntegrationTemplate {

        /**
         * Getting the configuration succeeds, so this template fails only at execute.
         */
        @Override
        public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                                                                  ConfigurationDescriptor connectedSystemConfigDescriptor, PropertyPath updatedProperty,
                                                                  ExecutionContext executionContext) {
            // Since we fully provide configuration descriptor in the beginning we simply return the provided descriptor
            if (integrationConfigDescriptor != null) {
                return integrationConfigDescriptor;
            }
            LocalTypeDescriptor localTypeDescriptor = DomainSpecificLanguage.type()
                    .name("test")
                    .properties()
                    .build();
            // The default state is generated from the empty "test" type and so holds no values.
            StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
            PropertyState propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);
            return ConfigurationDescriptor.builder().withState(propertyState).withType(localTypeDescriptor).build();
        }

        @Override
        public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor, ExecutionContext executionContext) {

            // Thrown whatever the configuration, so every execute of this template fails.
            throw new RuntimeException("ReadExecuteException");
        }


    }

    /**
     * Declared with the WRITE policy. Its configuration is handled exactly as in the read
     * template.
     */
    @IntegrationTemplateType(IntegrationTemplateRequestPolicy.WRITE)
    public static class WriteExecuteThrowsIntegrationTemplate implements IntegrationTemplate {

        @Override
        public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                                                                  ConfigurationDescriptor connectedSystemConfigDescriptor, PropertyPath updatedProperty,
                                                                  ExecutionContext executionContext) {
            // Since we fully provide configuration descriptor in the beginning we simply return the provided descriptor
            if (integrationConfigDescriptor != null) {
                return integrationConfigDescriptor;
            }
            LocalTypeDescriptor localTypeDescriptor = DomainSpecificLanguage.type()
                    .name("test")
                    .properties()
                    .build();
            // As in the read template, the default state comes from an empty type.
            StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
            PropertyState propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);
            return ConfigurationDescriptor.builder().withState(propertyState).withType(localTypeDescriptor).build();
        }

        @Override
        public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                ConfigurationDescriptor connectedSystemConfigDescriptor, ExecutionContext executionContext) {

            // Thrown whatever the configuration. The message differs from the read case so the two
            // failures can be told apart.
            throw new RuntimeException("WriteExecuteException");
        }


    }


}
