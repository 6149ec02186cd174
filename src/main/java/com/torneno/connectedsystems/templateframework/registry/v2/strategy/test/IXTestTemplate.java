/*
 * One class acts as both a connected system template and its single write integration template,
 * and its configurations get randomized property flags and values. descriptor() registers the
 * class under CS_ID for the connected system and INT_ID for the integration, each built with the
 * same constructor. Both getConfigurationDescriptor overloads build a ROOT type holding a NESTED
 * local type and generate default state. They then overwrite each leaf with a fixed sample value
 * or null by coin flip. The connected system overload rebuilds everything on every call; the
 * integration overload only builds when no descriptor is passed in.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.booleanProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.documentProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.doubleProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.encryptedTextProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.folderProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.localTypeProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

@SuppressWarnings("CheckReturnValue")
public class IXTestTemplate implements IntegrationTemplate, ConnectedSystemTemplate {
  public static final TemplateId CS_ID = TemplateId.builder()
      .withRawSegment("IX")
      .build();

  public static final TemplateId INT_ID = TemplateId.builder()
      .withRawSegment("IX_INT")
      .build();

  /**
   * The one leaf value set without a coin flip. It is written to NESTED.ENCRYPTED in the connected
   * system state.
   */
  public static final String ENCRYPTED_TEXT_VALUE = "abc";

  /**
   * Builds a fresh descriptor on each call. Both factories point at IXTestTemplate::new, so the
   * connected system and the integration are separate instances of the same class. The integration
   * is marked as a write and tied back to CS_ID.
   */
  public static LegacySingleConnectedSystemTemplateDescriptor descriptor() {
    return LegacySingleConnectedSystemTemplateDescriptor.builder()
        .templateId(CS_ID)
        .connectedSystemTemplateFactory(IXTestTemplate::new)
        .getInfoFunction(locale -> ConnectedSystemInfo.builder()
            .localizedName("IX CS")
            .build())
        .connectedSystemTemplateClassFactory(() -> IXTestTemplate.class)
        .integrationTemplateDescriptors(IntegrationTemplateDescriptor.builder()
            .templateId(INT_ID)
            .connectedSystemTemplateId(CS_ID)
            .isWrite(true)
            .integrationTemplateFactory(IXTestTemplate::new)
            .getInfoFunction(locale -> IntegrationTemplateInfo.builder()
                .localizedName("IX Int")
                .build())
            .integrationTemplateClassFactory(() -> IXTestTemplate.class)
            .build())
        .build();
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor configDescriptor,
      PropertyPath updatedProperty,
      ExecutionContext executionContext
  ) {
    // Rebuilt on every call, and configDescriptor and updatedProperty are never read. Each call
    // therefore yields new random labels, flags and values and discards any state passed in.
    // ENCRYPTED appears only in NESTED. It sets isImportCustomizable(true) before randomization,
    // and randomCsProperty leaves that flag untouched.
    LocalTypeDescriptor nestedType = LocalTypeDescriptor.builder()
        .name("NESTED")
        .properties(
            buildRandomCsProperty(textProperty().key("TEXT")),
            buildRandomCsProperty(textProperty().key("TEXT_WITH_CHOICES").choices(Choice.builder().name("a").value("b").build())),
            buildRandomCsProperty(booleanProperty().key("BOOLEAN")),
            buildRandomCsProperty(integerProperty().key("INTEGER")),
            buildRandomCsProperty(encryptedTextProperty().key("ENCRYPTED").isImportCustomizable(true)),
            buildRandomCsProperty(doubleProperty().key("DOUBLE"))
        )
        .build();
    // For the NESTED property, randomCsProperty first sets a random placeholder and
    // placeholder(null) then clears it. The local-type property ends up with no placeholder while
    // its other flags stay random.
    LocalTypeDescriptor rootType = LocalTypeDescriptor.builder()
        .name("ROOT")
        .properties(
            buildRandomCsProperty(textProperty().key("TEXT")),
            buildRandomCsProperty(textProperty().key("TEXT_WITH_CHOICES").choices(Choice.builder().name("a").value("b").build())),
            buildRandomCsProperty(booleanProperty().key("BOOLEAN")),
            buildRandomCsProperty(integerProperty().key("INTEGER")),
            buildRandomCsProperty(doubleProperty().key("DOUBLE")),
            randomCsProperty(localTypeProperty(nestedType).key("NESTED")).placeholder(null).build()
        )
        .build();
    // The generator is given both types, since ROOT contains a NESTED local-type property; default
    // state is generated for ROOT.
    PropertyState rootState = new StateGenerator(rootType, nestedType).generateDefaultState(rootType);
    // Each leaf below gets its own coin flip, independent of the others. For example, TEXT becomes
    // "text" about half the time and null otherwise, regardless of what NESTED.TEXT gets.
    rootState.setValueAtPath(new PropertyPath("TEXT"), valueOrNull("text"));
    rootState.setValueAtPath(new PropertyPath("TEXT_WITH_CHOICES"), valueOrNull("a"));
    rootState.setValueAtPath(new PropertyPath("BOOLEAN"), valueOrNull(true));
    rootState.setValueAtPath(new PropertyPath("INTEGER"), valueOrNull(1));
    rootState.setValueAtPath(new PropertyPath("DOUBLE"), valueOrNull(1.0));
    // The only write not wrapped in valueOrNull, so NESTED.ENCRYPTED always holds
    // ENCRYPTED_TEXT_VALUE after this call.
    rootState.setValueAtPath(new PropertyPath("NESTED", "ENCRYPTED"), ENCRYPTED_TEXT_VALUE);
    rootState.setValueAtPath(new PropertyPath("NESTED", "TEXT"), valueOrNull("text"));
    rootState.setValueAtPath(new PropertyPath("NESTED", "TEXT_WITH_CHOICES"), valueOrNull("a"));
    rootState.setValueAtPath(new PropertyPath("NESTED", "BOOLEAN"), valueOrNull(true));
    rootState.setValueAtPath(new PropertyPath("NESTED", "INTEGER"), valueOrNull(1));
    rootState.setValueAtPath(new PropertyPath("NESTED", "DOUBLE"), valueOrNull(1.0));

    return ConfigurationDescriptor.builder()
        .withState(rootState)
        .withTypes(rootType, nestedType)
        .build();
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
      ConfigurationDescriptor integrationConfigDescriptor,
      ConfigurationDescriptor connectedSystemConfigDescriptor,
      PropertyPath updatedProperty,
      ExecutionContext executionContext
  ) {
    // A build happens only when no integration descriptor is given. A passed-in descriptor is
    // returned unchanged, so its random values stay fixed after the first call. The connected
    // system descriptor is not read here.
    if (integrationConfigDescriptor == null) {
      // Unlike the connected system types, these add FOLDER and DOCUMENT and omit ENCRYPTED. Every
      // property here goes through randomIntegProperty, so it is expressionable and gets a random
      // refresh policy.
      LocalTypeDescriptor nestedType = LocalTypeDescriptor.builder()
          .name("NESTED")
          .properties(
              buildRandomIntegProperty(textProperty().key("TEXT")),
              buildRandomIntegProperty(textProperty().key("TEXT_WITH_CHOICES").choices(Choice.builder().name("a").value("b").build())),
              buildRandomIntegProperty(booleanProperty().key("BOOLEAN")),
              buildRandomIntegProperty(integerProperty().key("INTEGER")),
              buildRandomIntegProperty(doubleProperty().key("DOUBLE")),
              buildRandomIntegProperty(folderProperty().key("FOLDER")),
              buildRandomIntegProperty(documentProperty().key("DOCUMENT"))
          )
          .build();
      // As in the connected system configuration, the NESTED property's random placeholder is
      // cleared after randomization.
      LocalTypeDescriptor rootType = LocalTypeDescriptor.builder()
          .name("ROOT")
          .properties(
              buildRandomIntegProperty(textProperty().key("TEXT")),
              buildRandomIntegProperty(textProperty().key("TEXT_WITH_CHOICES").choices(Choice.builder().name("a").value("b").build())),
              buildRandomIntegProperty(booleanProperty().key("BOOLEAN")),
              buildRandomIntegProperty(integerProperty().key("INTEGER")),
              buildRandomIntegProperty(doubleProperty().key("DOUBLE")),
              buildRandomIntegProperty(folderProperty().key("FOLDER")),
              buildRandomIntegProperty(documentProperty().key("DOCUMENT")),
              randomIntegProperty(localTypeProperty(nestedType).key("NESTED")).placeholder(null).build()
          )
          .build();
      PropertyState rootState = new StateGenerator(rootType, nestedType).generateDefaultState(rootType);
      rootState.setValueAtPath(new PropertyPath("TEXT"), valueOrNull("text"));
      rootState.setValueAtPath(new PropertyPath("TEXT_WITH_CHOICES"), valueOrNull("a"));
      rootState.setValueAtPath(new PropertyPath("BOOLEAN"), valueOrNull(true));
      rootState.setValueAtPath(new PropertyPath("INTEGER"), valueOrNull(1));
      rootState.setValueAtPath(new PropertyPath("DOUBLE"), valueOrNull(1.0));
      // FOLDER is given a long sample and DOCUMENT an int sample; either may still be null.
      rootState.setValueAtPath(new PropertyPath("FOLDER"), valueOrNull(1L));
      rootState.setValueAtPath(new PropertyPath("DOCUMENT"), valueOrNull(1));
      rootState.setValueAtPath(new PropertyPath("NESTED", "TEXT"), valueOrNull("text"));
      rootState.setValueAtPath(new PropertyPath("NESTED", "TEXT_WITH_CHOICES"), valueOrNull("a"));
      rootState.setValueAtPath(new PropertyPath("NESTED", "BOOLEAN"), valueOrNull(true));
      rootState.setValueAtPath(new PropertyPath("NESTED", "INTEGER"), valueOrNull(1));
      rootState.setValueAtPath(new PropertyPath("NESTED", "DOUBLE"), valueOrNull(1.0));
      rootState.setValueAtPath(new PropertyPath("NESTED", "FOLDER"), valueOrNull(1L));
      rootState.setValueAtPath(new PropertyPath("NESTED", "DOCUMENT"), valueOrNull(1));

      return ConfigurationDescriptor.builder()
          .withState(rootState)
          .withTypes(rootType, nestedType)
          .build();
    }
    return integrationConfigDescriptor;
  }

  @Override
  public IntegrationResponse execute(
      ConfigurationDescriptor integrationConfigDescriptor,
      ConfigurationDescriptor connectedSystemConfigDescriptor,
      ExecutionContext executionContext
  ) {
    return null;
  }

  private static PropertyDescriptorBuilder<?> randomIntegProperty(PropertyDescriptorBuilder<?> builder) {
    // A coin flip chooses between ALWAYS and NEVER. These setters run after randomCsProperty on
    // the same builder and replace its refresh NEVER and isExpressionable false.
    RefreshPolicy refreshPolicy = randBool() ? RefreshPolicy.ALWAYS : RefreshPolicy.NEVER;
    return randomCsProperty(builder).isExpressionable(true).isImportCustomizable(false).refresh(refreshPolicy);
  }

  private static PropertyDescriptorBuilder<?> randomCsProperty(PropertyDescriptorBuilder<?> builder) {
    boolean isHidden = randBool();
    // A hidden property is never required; a visible one is required half the time. That makes
    // about one property in four required, while isReadOnly is drawn on its own.
    boolean isRequired = !isHidden && randBool();
    boolean isReadOnly = randBool();
    // The Math.random() suffixes make each label, instruction text, description and placeholder
    // differ between calls. Each text is its prefix followed by a double in [0, 1).
    return builder
        .label("Label" + Math.random())
        .instructionText("Instructions" + Math.random())
        .isHidden(isHidden)
        .isReadOnly(isReadOnly)
        .isRequired(isRequired)
        .isExpressionable(false)
        .description("Description" + Math.random())
        .placeholder("Placeholder" + Math.random())
        .refresh(RefreshPolicy.NEVER);
  }

  private static PropertyDescriptor<?> buildRandomCsProperty(PropertyDescriptorBuilder<?> builder) {
    return randomCsProperty(builder).build();
  }

  private static PropertyDescriptor<?> buildRandomIntegProperty(PropertyDescriptorBuilder<?> builder) {
    return randomIntegProperty(builder).build();
  }

  private static boolean randBool() {
    // Math.random() returns a value in [0, 1), and the test is strictly greater than 0.5. True
    // comes up just under half the time.
    return Math.random() > 0.5;
  }

  private static Object valueOrNull(Object value) {
    // Uses one randBool draw per call, so each leaf set through this method ends up null about
    // half the time.
    return randBool() ? value : null;
  }
}
