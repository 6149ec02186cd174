/*
 * Builds three versioned test descriptors for legacy connected systems, each pairing a
 * connected-system template with at most one integration template. directMigrationTemplates calls
 * buildCSTWithIntegration once per version. That helper gives every connected system the raw
 * segment "ConnectedSystem" stamped with the version. When an integration class is passed, it also
 * parses "ConnectedSystem.Integration" and stamps the same version on it. Versions 1 and 2 each
 * carry a different integration class, while version 3 passes a null class and so gets no
 * integration descriptor.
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
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateIdParser;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class TestVersionTemplates {

  /**
   * The three lambdas ignore all their arguments and return a fresh descriptor on each call; they
   * differ only in the text property's label, so a test can tell which version produced a
   * descriptor.
   */
  private static ConnectedSystemTemplate testCSVersionOne = (configDescriptor, updatedProperty, executionContext) ->
    getBasicCsDescriptor("Test Version One");

  private static ConnectedSystemTemplate testCSVersionTwo = (configDescriptor, updatedProperty, executionContext) ->
    getBasicCsDescriptor("Test Version Two");

  private static ConnectedSystemTemplate testCSVersionThree = (configDescriptor, updatedProperty, executionContext) ->
    getBasicCsDescriptor("Test Version Three");


  /**
   * Only static members are used, so instances are never needed.
   */
  private TestVersionTemplates() {
  }

  /**
   * The supplier is used only when integrationTemplate is non-null. Every result is marked not
   * OAuth, not testable and internal, and both info functions ignore the locale, yielding names
   * such as "connected system version 2".
   */
  private static LegacySingleConnectedSystemTemplateDescriptor buildCSTWithIntegration(ConnectedSystemTemplate connectedSystemTemplate,
                                                                                  Supplier<IntegrationTemplate> supplier,
                                                                                  Class<? extends IntegrationTemplate> integrationTemplate,
                                                                                  int version) {
    String connectedSystemIdCommonName = "ConnectedSystem";
    // For version 2 this yields an id with raw segment "ConnectedSystem" and version 2, shared by
    // the connected system and, as its parent id, by the integration.
    TemplateId connectedSystemTemplateId =
        TemplateId.builder().withRawSegment(connectedSystemIdCommonName)
            .withVersion(version).build();

    String integrationIdCommonName = "Integration";
    // Stays null when no class is given; the guard further down uses the same check, so a null
    // descriptor is never added to the builder.
    IntegrationTemplateDescriptor integrationTemplateDescriptor = null;

    // build integration template descriptor when passed in a valid template
    if (integrationTemplate != null) {
      TemplateIdParser parser = new TemplateIdParser();
      // Parsing the dotted string nests the integration under the connected-system segment; the
      // version is applied afterwards so that both ids carry the same number.
      TemplateId templateId = parser
          .parseAndValidate(String.format("%s.%s", connectedSystemIdCommonName, integrationIdCommonName));
      TemplateId integrationId = templateId.toBuilder().withVersion(version).build();

      integrationTemplateDescriptor = new IntegrationTemplateDescriptor.IntegrationTemplateDescriptorBuilder()
          .templateId(integrationId)
          .integrationTemplateFactory(supplier)
          .integrationTemplateClassFactory(() -> integrationTemplate)
          .getInfoFunction(locale -> IntegrationTemplateInfo.builder()
              .localizedName("integration version " + version)
              .localizedDescription("integration version " + version).build())
          .connectedSystemTemplateId(connectedSystemTemplateId).build();
    }


    LegacySingleConnectedSystemTemplateDescriptor.LegacySingleConnectedSystemTemplateDescriptorBuilder connectedSystemDescriptorBuilder =
        LegacySingleConnectedSystemTemplateDescriptor.builder()
        .templateId(connectedSystemTemplateId)
        .connectedSystemTemplateFactory(() -> connectedSystemTemplate)
        .getInfoFunction(
            locale -> ConnectedSystemInfo.builder()
            .localizedName("connected system version " + version)
            .localizedDescription("connected system version " + version).build())
        .connectedSystemTemplateClassFactory(connectedSystemTemplate::getClass)
        .isOAuth(false)
        .isTestable(false)
        .isInternal(true);

    // Without this guard the builder would receive a null integration descriptor for version 3.
    if (integrationTemplate != null) {
      connectedSystemDescriptorBuilder.integrationTemplateDescriptors(integrationTemplateDescriptor);
    }

    return connectedSystemDescriptorBuilder.build();
  }


  public static List<LegacySingleConnectedSystemTemplateDescriptor> directMigrationTemplates() {
    LegacySingleConnectedSystemTemplateDescriptor connectedSystemDescriptorV1 =
        buildCSTWithIntegration(testCSVersionOne, IntegrationTemplateOne::new, IntegrationTemplateOne.class, 1);

    LegacySingleConnectedSystemTemplateDescriptor connectedSystemDescriptorV2 =
        buildCSTWithIntegration(testCSVersionTwo, IntegrationTemplateTwo::new, IntegrationTemplateTwo.class, 2);

    // A supplier is passed here but the class is null, so the helper skips the integration branch
    // and this descriptor has no integrations.
    LegacySingleConnectedSystemTemplateDescriptor connectedSystemNoIntegrations =
        buildCSTWithIntegration(testCSVersionThree, IntegrationTemplateOne::new, null, 3);

    // The list has a fixed size and keeps version order 1, 2, 3.
    return Arrays.asList(connectedSystemDescriptorV1, connectedSystemDescriptorV2, connectedSystemNoIntegrations);
  }

  /**
   * Returns the incoming integration descriptor unchanged when there is one, so default state is
   * built only on the first call; execute always throws.
   */
  private static class IntegrationTemplateOne implements IntegrationTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                                                              ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                              PropertyPath updatedProperty,
                                                              ExecutionContext executionContext) {
      if (integrationConfigDescriptor != null) {
        return integrationConfigDescriptor;
      }

      // The type has one text property and one integer property, and generateDefaultState fills
      // the state with their defaults.
      LocalTypeDescriptor localType = DomainSpecificLanguage.type()
          .name("testTemplateOneType")
          .properties(
              DomainSpecificLanguage.textProperty().key("textType").label("Text").build(),
              DomainSpecificLanguage.integerProperty().key("integerType").label("Integer").build())
          .build();

      StateGenerator stateGenerator = new StateGenerator(localType);
      PropertyState propertyState = stateGenerator.generateDefaultState(localType);

      return ConfigurationDescriptor.builder()
          .withState(propertyState)
          .withTypes(localType)
          .build();
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                       ConfigurationDescriptor connectedSystemConfigDescriptor,
                                       ExecutionContext executionContext) {
      throw new UnsupportedOperationException("Execution is not available for this test template");
    }
  }

  /**
   * Matches IntegrationTemplateOne except for the type name "testTemplateTwoType", which lets a
   * test see which version's integration built a descriptor.
   */
  private static class IntegrationTemplateTwo implements IntegrationTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                                                              ConfigurationDescriptor connectedSystemConfigDescriptor, PropertyPath updatedProperty,
                                                              ExecutionContext executionContext) {
      if (integrationConfigDescriptor != null) {
        return integrationConfigDescriptor;
      }

      LocalTypeDescriptor localType = DomainSpecificLanguage.type()
          .name("testTemplateTwoType")
          .properties(
              DomainSpecificLanguage.textProperty().key("textType").label("Text").build(),
              DomainSpecificLanguage.integerProperty().key("integerType").label("Integer").build())
          .build();

      StateGenerator stateGenerator = new StateGenerator(localType);
      PropertyState propertyState = stateGenerator.generateDefaultState(localType);

      return ConfigurationDescriptor.builder()
          .withState(propertyState)
          .withTypes(localType)
          .build();
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                       ConfigurationDescriptor connectedSystemConfigDescriptor,
                                       ExecutionContext executionContext) {
      throw new UnsupportedOperationException("Execution is not available for this test template");
    }
  }

  /**
   * Builds a new descriptor on each call, holding one text property "textType" whose label is the
   * given string, with generated default state.
   */
  private static ConfigurationDescriptor getBasicCsDescriptor(String label) {
    LocalTypeDescriptor localType = DomainSpecificLanguage.type()
        .name("csType")
        .properties(
            DomainSpecificLanguage.textProperty().key("textType").label(label).build())
        .build();

    StateGenerator stateGenerator = new StateGenerator(localType);
    PropertyState propertyState = stateGenerator.generateDefaultState(localType);

    return ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withTypes(localType)
        .build();
  }

}
