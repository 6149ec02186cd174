/*
 * Defines a test connected system and integration template pair in which the integration editor
 * lets a user choose one of seven property descriptor builders, toggle modifiers for it, and see
 * the resulting descriptor rendered below a divider. On each integration
 * getConfigurationDescriptor call, the previous root state (null on first open) is handed to a
 * fresh LocalTypeFactory, which rebuilds the whole type: the control inputs, the divider and the
 * selected test descriptor. The factory then unhides or hides the choice inputs and applies the
 * general modifier functions to the test descriptor. Only after the type is final does
 * StateGenerator either create default state or merge the old state into it. The connected system
 * contributes a type with no properties, and two static descriptors register both templates under
 * shared ids.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.EnumUtils;

/**
 * Holder for the templates, the type factory and the static descriptors that register them; the
 * private constructor at the end stops instantiation.
 */
public final class TestTemplateForPropertyDescriptorModifiers {
  /**
   * Used both as the connected system's own template id and as the integration's
   * connectedSystemTemplateId, which is what ties the two descriptors together.
   */
  private static final String CONNECTED_SYSTEM_ID = "testTemplateForPropertyDescriptorsCs";
  private static final String INTEGRATION_ID = "testTemplateForPropertyDescriptorsInt";


  // CS
  public static final class PropertyDescriptorConnectedSystemTemplate implements ConnectedSystemTemplate {
    /**
     * Private, but still reachable from the descriptor's
     * PropertyDescriptorConnectedSystemTemplate::new because both live inside the same outer
     * class.
     */
    @SuppressWarnings("EmptyMethod")
    private PropertyDescriptorConnectedSystemTemplate() {
    }

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(
      final ConfigurationDescriptor configDescriptor,
      final PropertyPath updatedProperty,
      final ExecutionContext executionContext
    ) {
      // After the first call the stored descriptor is returned unchanged, so the empty type below
      // is built only once per configuration.
      if (configDescriptor != null) {
        return configDescriptor; // Nothing to edit
      }

      // Set up type descriptor with default properties and state
      LocalTypeDescriptor localTypeDescriptor = DomainSpecificLanguage.type()
        .name("testIntegration")
        .properties().build();

      // Generate state.
      StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
      // The type has no properties, so this state carries no user values; it exists so the
      // descriptor has a matching state and type pair.
      PropertyState propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);

      // Build new config out of the type descriptor and property state
      return ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withType(localTypeDescriptor)
        .build();
    }
  }


  // Integration
  public static final class PropertyDescriptorIntegrationTemplate implements IntegrationTemplate {
    /**
     * Rebuilds type and state from scratch on every call; all the control inputs are built with
     * RefreshPolicy.ALWAYS.
     */
    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(
      final ConfigurationDescriptor integrationConfigDescriptor,
      final ConfigurationDescriptor connectedSystemConfigDescriptor,
      final PropertyPath updatedProperty,
      final ExecutionContext executionContext
    ) {
      // Setup Type Descriptor using the LocalTypeFactory
      LocalTypeFactory localTypeFactory = new LocalTypeFactory();
      // Null here means no test descriptor is added, so a first-open type holds only the controls
      // and the divider.
      PropertyState state = getInitialState(integrationConfigDescriptor);
      // The type must be built before the state, because updateState needs the final type,
      // including the selected test descriptor, to generate matching state.
      LocalTypeDescriptor localTypeDescriptor = localTypeFactory.createIntegrationRootTypeDescriptor(state);

      // Generate the updated state
      PropertyState propertyState = updateState(integrationConfigDescriptor, localTypeDescriptor);

      // Return the descriptor
      return ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withType(localTypeDescriptor)
        .build();
    }

    // returns correct state for whether we are creating or updating the template's configurations.
    private PropertyState getInitialState(ConfigurationDescriptor integrationConfigDescriptor) {
      // A descriptor with empty state is treated exactly like a missing one.
      if (integrationConfigDescriptor == null || integrationConfigDescriptor.getState().isEmpty()) {
        // first time opening the editing for this template
        return null;
      }
      // Only the root state is passed on; the factory reads every control value from it by
      // top-level key.
      return integrationConfigDescriptor.getRootState();
    }

    // Generates the state. Need all the descriptors (existing state and current type descriptor) to do so.
    private static PropertyState updateState(ConfigurationDescriptor integrationConfigDescriptor, LocalTypeDescriptor localTypeDescriptor) {
      // Same null-or-empty test as getInitialState, so both methods always agree on whether this
      // is a first open.
      StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
      PropertyState propertyState;
      // if integration configurations exist, this will be the retrieved state.
      // otherwise, it will be set to the default state

      if (integrationConfigDescriptor == null || integrationConfigDescriptor.getState().isEmpty()) {
        // generates based on the default value of the property descriptors.
        propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);
      } else {
        // Passed with a root PropertyPath so the previous values are merged into the newly built
        // type from the top, including a test descriptor that may have just appeared or changed.
        PropertyState rootState = integrationConfigDescriptor.getRootState();
        // generates based on the current state and the current type descriptor
        propertyState = stateGenerator.generateFromExistingState(localTypeDescriptor, rootState, new PropertyPath());

      }
      // Either branch yields state shaped by the type built on this call, not by the previous
      // type.
      return propertyState;
    }

    /**
     * Execution does no work; configuration is the only thing this template exercises.
     */
    @Override
    public IntegrationResponse execute(
      final ConfigurationDescriptor integrationConfigDescriptor,
      final ConfigurationDescriptor connectedSystemConfigDescriptor,
      final ExecutionContext executionContext
    ) {
      // Always reports success with an empty result map.
      return IntegrationResponse.forSuccess(new HashMap<>()).build();
    }

  }


  // The methods below are used to construct the Type Descriptor
  protected static class LocalTypeFactory {

    // key constants
    // The following are constants that set the keys and labels to the various Local Property Descriptors
    public static final String TEST_PROPERTY_KEY = "testProperty";

    // General Modifier Constants
    public static final String ADD_PLACEHOLDER = "addPlaceHolder";
    public static final String ADD_INSTRUCTION = "addInstruction";
    public static final String ADD_DESCRIPTION = "addDescription";
    /**
     * Each IS_ key names a boolean control whose value is copied onto the test descriptor by one
     * of the five general modifier functions.
     */
    public static final String IS_REQUIRED_KEY = "isRequired";
    public static final String IS_EXPRESSIONABLE_KEY = "isExpressionable";
    public static final String IS_READ_ONLY_KEY = "isReadOnly";
    public static final String IS_HIDDEN_KEY = "isHidden";
    public static final String IS_IMPORT_CUSTOMIZABLE_KEY = "isImportCustomizable";
    // gives feedback for when the property is text or encrypted text
    public static final String MASKED_KEY = "masked";
    // refreshOptions: dropdown
    public static final String REFRESH_POLICY_KEY = "refreshPolicy";
    // displayHints: dropdown
    public static final String DISPLAY_HINT_KEY = "displayHint";
    /**
     * Controls both the visibility of the choice inputs and whether collected choices are set on a
     * text test descriptor.
     */
    public static final String ADD_CHOICES = "addChoices";
    /**
     * Its stored value is an ItemType constant name, later mapped back with ItemType.valueOf.
     */
    public static final String ADD_ITEM_KEY = "addItemType";

    // This enum will be a dropdown found in the property descriptor.
    // It selects the item type of the list property descriptor.
    enum ItemType{
      /**
       * Constant names become both choice name and value in the dropdown, so renaming one breaks
       * valueOf on previously saved state.
       */
      SystemTypeString,
      SystemTypeDocument,
      LocalType,
    }


    /**
     * Constant names double as property keys; showAddChoicesConfigurations hides or shows any
     * property whose key matches one, which includes the two AddChoice toggles as well as the four
     * text inputs.
     */
    enum ChoiceSpecificKeys {
      AddChoice1,
      AddChoice2,
      Choice1Key,
      Choice1Value,
      Choice2Key,
      Choice2Value,
    }


    /**
     * List order sets the test property dropdown order, and each builder's simple class name is
     * its choice value. A new factory, and so new builder instances, is created on each
     * integration call, so key, label or masked settings do not carry over between calls.
     */
    protected List<PropertyDescriptorBuilder<? extends PropertyDescriptorBuilder>> propertyDescriptorBuilders = Arrays.asList(
      DomainSpecificLanguage.booleanProperty(),
      DomainSpecificLanguage.documentProperty(),
      DomainSpecificLanguage.doubleProperty(),
      DomainSpecificLanguage.encryptedTextProperty(),
      DomainSpecificLanguage.integerProperty(),
      DomainSpecificLanguage.textProperty()
      ,DomainSpecificLanguage.listProperty()
    );


    // Constructs the Type Descriptors based on the propertyState and the Property Descriptors values.
    public LocalTypeDescriptor createIntegrationRootTypeDescriptor(PropertyState propertyState) {
      // Order of additions is the order the properties appear: controls, then divider, then the
      // test descriptor.
      List<PropertyDescriptor> propertyDescriptorList = new ArrayList<>();
      // direct list of property descriptors
      TextPropertyDescriptor choice1Key = choiceKeyTextPropertyDescriptor(ChoiceSpecificKeys.Choice1Key.name());
      // The four choice inputs are built hidden; they only show once showAddChoicesConfigurations
      // sees addChoices true.
      TextPropertyDescriptor choice1Value = choiceKeyTextPropertyDescriptor(ChoiceSpecificKeys.Choice1Value.name());
      TextPropertyDescriptor choice2Key = choiceKeyTextPropertyDescriptor(ChoiceSpecificKeys.Choice2Key.name());
      TextPropertyDescriptor choice2Value = choiceKeyTextPropertyDescriptor(ChoiceSpecificKeys.Choice2Value.name());

      // Only the two AddChoice toggles are built hidden; every other control starts visible with a
      // false or empty default.
      propertyDescriptorList.addAll(new ArrayList<>(Arrays.asList(
        dropdownPropertyDescriptor(TEST_PROPERTY_KEY, createTestPropertyDescriptorsChoices(propertyDescriptorBuilders), ""),
        booleanPropertyDescriptor(ADD_PLACEHOLDER, "", false),
        booleanPropertyDescriptor(ADD_INSTRUCTION, "", false),
        booleanPropertyDescriptor(ADD_DESCRIPTION, "", false),
        booleanPropertyDescriptor(IS_REQUIRED_KEY, "", false),
        booleanPropertyDescriptor(IS_EXPRESSIONABLE_KEY, "", false),
        booleanPropertyDescriptor(IS_READ_ONLY_KEY, "", false),
        booleanPropertyDescriptor(IS_HIDDEN_KEY, "", false),
        booleanPropertyDescriptor(IS_IMPORT_CUSTOMIZABLE_KEY, "", false),
        booleanPropertyDescriptor(MASKED_KEY, "Only applies TextPropertyDescriptor and EncryptedTextPropertyDescriptor", false),
        booleanPropertyDescriptor(ADD_CHOICES, "Only applies TextPropertyDescriptor", false),
        booleanPropertyDescriptor(ChoiceSpecificKeys.AddChoice1.name(), "", true),
        booleanPropertyDescriptor(ChoiceSpecificKeys.AddChoice2.name(), "", true),
        choice1Key,
        choice1Value,
        choice2Key,
        choice2Value,
        dropdownPropertyDescriptor(ADD_ITEM_KEY, createChoicesOutOfEnum(ItemType.class),"Only applies to List Type Property Descriptor"),
        dropdownPropertyDescriptor(REFRESH_POLICY_KEY,
          createChoicesOutOfEnum(RefreshPolicy.class),
          ""),
        dropdownPropertyDescriptor(DISPLAY_HINT_KEY,
          createChoicesOutOfEnum(DisplayHint.class),
          "")
      ))
      );


      // Dividing Text
      propertyDescriptorList.add(dividingLineLabel());


      // Create the property descriptor based on the selected test property, Adding it using the retrieved type.
      PropertyDescriptor selectedTestPropertyDescriptor = getSelectedTestPropertyDescriptor(propertyState);
      // Null on first open, when no test property is chosen, or when the stored name matches no
      // builder, in which case nothing follows the divider.
      if (selectedTestPropertyDescriptor != null) propertyDescriptorList.add(selectedTestPropertyDescriptor);


      // Construct the Local Type Descriptor
      LocalTypeDescriptor localTypeDescriptor = LocalTypeDescriptor.builder()
        .name("propertyDescriptorIntegrationConfiguration")
        .properties(propertyDescriptorList)
        .build();


      // need to add hidden states on the property descriptors
      showAddChoicesConfigurations(localTypeDescriptor, propertyState);


      // Generate the general modifiers values that apply to all the property descriptors.
      // Add the generals modifiers to the selected PropertyDescriptor Type if it exists.
      List<UnaryOperator<PropertyDescriptorBuilder>> generalModifierList = createGeneralModifierFunctions(propertyState);
      // Each general modifier should be added to the local type descriptor for the property descriptor specifically that is being used as the Test Property for this descriptor.
      generalModifierList.forEach(function -> localTypeDescriptor.updateProperties(
        p -> p.equals(selectedTestPropertyDescriptor),
        function
      ));


      // The test descriptor has by now had the general modifiers applied; updateProperties picks
      // it out by equality with selectedTestPropertyDescriptor.
      return localTypeDescriptor;
    }

    /**
     * With null state nothing changes, so on first open the choice inputs and AddChoice toggles
     * keep their built-in hidden value of true.
     */
    private void showAddChoicesConfigurations(LocalTypeDescriptor localTypeDescriptor, PropertyState propertyState) {
      if (propertyState != null) {
        // Example: addChoices true yields isHidden(false) on all six ChoiceSpecificKeys
        // properties; false hides all six again.
        boolean addChoices = (boolean) propertyState.getValueAtPath(new PropertyPath(ADD_CHOICES));
        // hide the choice property descriptors when the addChoices checkbox is unchecked.
        localTypeDescriptor.updateProperties(
          p -> EnumUtils.isValidEnum(ChoiceSpecificKeys.class, p.getKey()),
          // hide the field attribute
          p -> p.isHidden(!addChoices)
        );
      }
    }


    private PropertyDescriptor getSelectedTestPropertyDescriptor(PropertyState propertyState) {
      if (propertyState != null) {
        // The dropdown stores a builder's simple class name, so matching below is by that name.
        String testPropertyBuilderClassName = (String) propertyState.getValueAtPath(new PropertyPath(TEST_PROPERTY_KEY));
        PropertyDescriptorBuilder selectedTestPropertyDescriptorBuilder = null;
        for (PropertyDescriptorBuilder descriptorBuilder : propertyDescriptorBuilders) {
          // First matching builder wins; no match leaves the selection null.
          if (descriptorBuilder.getClass().getSimpleName().equals(testPropertyBuilderClassName)) {
            selectedTestPropertyDescriptorBuilder = descriptorBuilder;
            break;
          }
        }
        // Initial modifiers need the builder before build, while general modifiers are applied
        // afterwards through updateProperties.
        if (selectedTestPropertyDescriptorBuilder != null) {
          PropertyDescriptor propertyDescriptor = buildWithInitialModifiers(selectedTestPropertyDescriptorBuilder, propertyState);
          return propertyDescriptor;
        }
      }
      return null;
    }

    // Do not call build until the return line.
    private PropertyDescriptor buildWithInitialModifiers(PropertyDescriptorBuilder propertyDescriptorBuilder, PropertyState propertyState) {
      // key and label are derived from the builder's class name
      propertyDescriptorBuilder.key(propertyDescriptorBuilder.getClass().getSimpleName() + "key");
      // The key suffix "key" and label suffix " label" keep the test descriptor's key distinct
      // from every control key in the type.
      propertyDescriptorBuilder.label(propertyDescriptorBuilder.getClass().getSimpleName() + " label");

      // only ListTypPropertyDescriptor has this builder
      String addItemType = (String) propertyState.getValueAtPath(new PropertyPath(ADD_ITEM_KEY));
      // A list builder with no item type chosen is built without one; other builder kinds ignore
      // this value.
      if (addItemType != null && propertyDescriptorBuilder instanceof ListTypePropertyDescriptor.Builder) {
        // valueOf throws on a name outside ItemType, but stored values come from the ItemType
        // dropdown choices, so they match.
        switch (ItemType.valueOf(addItemType)) {
          case SystemTypeString:
            ((ListTypePropertyDescriptor.Builder) propertyDescriptorBuilder).itemType(SystemType.STRING);
            break;
          case SystemTypeDocument:
            ((ListTypePropertyDescriptor.Builder) propertyDescriptorBuilder).itemType(SystemType.DOCUMENT);
            break;
          case LocalType:
            // Builds a new inner type named Inner holding one text property keyed MyInnerKey each
            // time this case runs.
            LocalTypeDescriptor innerType =
              DomainSpecificLanguage.type()
                .name("Inner")
                .properties(DomainSpecificLanguage.textProperty().key("MyInnerKey").build())
                .build();
            ((ListTypePropertyDescriptor.Builder) propertyDescriptorBuilder).itemType(TypeReference.from(innerType));
            break;
          // Every ItemType constant has its own case, so this branch is never reached by dropdown
          // values.
          default:
            break;
        }
      }

      // grab values from state that will be checked repeatedly
      // masked is used twice. use it here to pass into the text propertyDescriptor
      boolean masked = (boolean) propertyState.getValueAtPath(new PropertyPath(MASKED_KEY));
      // Read once here because it gates both choice visibility and whether choices are applied.
      boolean addChoices = (boolean) propertyState.getValueAtPath(new PropertyPath(ADD_CHOICES));
      // Collects choices in a fixed order: choice 1, then choice 2.
      ArrayList<Choice> testChoices = new ArrayList<>();
      // a choice will be added if it's been toggled on
      if ((boolean) propertyState.getValueAtPath(new PropertyPath(ChoiceSpecificKeys.AddChoice1.name()))) {
        String choice1Key = (String) propertyState.getValueAtPath(new PropertyPath(ChoiceSpecificKeys.Choice1Key.name()));
        String choice1Value = (String) propertyState.getValueAtPath(new PropertyPath(ChoiceSpecificKeys.Choice1Value.name()));
        testChoices.add(Choice.builder().name(choice1Key).value(choice1Value).build());
      }
      if ((boolean) propertyState.getValueAtPath(new PropertyPath(ChoiceSpecificKeys.AddChoice2.name()))) {
        String choice2Key = (String) propertyState.getValueAtPath(new PropertyPath(ChoiceSpecificKeys.Choice2Key.name()));
        String choice2Value = (String) propertyState.getValueAtPath(new PropertyPath(ChoiceSpecificKeys.Choice2Value.name()));
        testChoices.add(Choice.builder().name(choice2Key).value(choice2Value).build());
      }


      // Text builders always get masked; choices are set only when addChoices is true and at least
      // one toggle is on. Example: addChoices true, AddChoice1 true, AddChoice2 false gives a
      // one-element choice array.
      if (propertyDescriptorBuilder instanceof TextPropertyDescriptor.TextPropertyDescriptorBuilder) {
        ((TextPropertyDescriptor.TextPropertyDescriptorBuilder) propertyDescriptorBuilder).masked(masked);
        if (addChoices&& !testChoices.isEmpty()) {
          // toArray returns Object[], so copyOf with Choice[].class produces the typed array the
          // builder takes.
          Choice[] choicesAsArray = Arrays.copyOf(testChoices.toArray(), testChoices.size(), Choice[].class);
          ((TextPropertyDescriptor.TextPropertyDescriptorBuilder) propertyDescriptorBuilder).choices(choicesAsArray);
        }
      }
      // Encrypted text receives masked but never choices; the other builder kinds ignore both
      // settings.
      if (propertyDescriptorBuilder instanceof EncryptedTextPropertyDescriptor.EncryptedTextPropertyDescriptorBuilder) {
        ((EncryptedTextPropertyDescriptor.EncryptedTextPropertyDescriptorBuilder) propertyDescriptorBuilder).masked(masked);
      }
      // Build is called last so the key, label, item type, masked and choice settings above are
      // all in the built descriptor.
      return propertyDescriptorBuilder.build();
    }


    // based on the propertyState of the general modifiers, their function will need to trigger set those behaviors on the propertyState.
    private List<UnaryOperator<PropertyDescriptorBuilder>> createGeneralModifierFunctions(PropertyState propertyState) {
      // No state means no modifiers, matching the first open where no test descriptor exists. Each
      // function is applied only to the property equal to the selected test descriptor.
      if (propertyState == null) return Collections.emptyList();
      // List of all the general property descriptor functions
      List<UnaryOperator<PropertyDescriptorBuilder>> functionList = Lists.newArrayList(
        p -> p.isRequired((boolean) propertyState.getValueAtPath(new PropertyPath(IS_REQUIRED_KEY))),
        p -> p.isExpressionable((boolean) propertyState.getValueAtPath(new PropertyPath(IS_EXPRESSIONABLE_KEY))),
        p -> p.isReadOnly((boolean) propertyState.getValueAtPath(new PropertyPath(IS_READ_ONLY_KEY))),
        p -> p.isHidden((boolean) propertyState.getValueAtPath(new PropertyPath(IS_HIDDEN_KEY))),
        p -> p.isImportCustomizable((boolean) propertyState.getValueAtPath(new PropertyPath(IS_IMPORT_CUSTOMIZABLE_KEY))));

      // only add if checked
      if ((boolean) propertyState.getValueAtPath(new PropertyPath(ADD_DESCRIPTION))) {
        // The text uses the simple class name of the builder that updateProperties hands in.
        functionList.add(p -> p.description(p.getClass().getSimpleName() + " description"));
      }
      if ((boolean) propertyState.getValueAtPath(new PropertyPath(ADD_INSTRUCTION))) {
        functionList.add(p -> p.instructionText(p.getClass().getSimpleName() + " instruction text"));
      }
      if ((boolean) propertyState.getValueAtPath(new PropertyPath(ADD_PLACEHOLDER))) {
        functionList.add(p -> p.placeholder(p.getClass().getSimpleName() + " place holder text"));
      }
      // Null means that dropdown has no selection, so its modifier is left out.
      String refreshPolicy = (String) propertyState.getValueAtPath(new PropertyPath(REFRESH_POLICY_KEY));
      String displayHint = (String) propertyState.getValueAtPath(new PropertyPath(DISPLAY_HINT_KEY));
      if (refreshPolicy != null) {
        // The stored string is a RefreshPolicy constant name because the dropdown was built with
        // createChoicesOutOfEnum.
        functionList.add(p -> p.refresh(RefreshPolicy.valueOf(refreshPolicy)));
      }
      if (displayHint != null) {
        functionList.add(p -> p.displayHint(DisplayHint.valueOf(displayHint)));
      }

      // Holds the five boolean modifiers, then the optional text modifiers, then refresh and
      // display hint, in that order.
      return functionList;
    }


    /**
     * Key and label are the same string; isHidden is true only for the two AddChoice toggles.
     */
    private BooleanPropertyDescriptor booleanPropertyDescriptor(String keyAndLabel, String instructions, boolean isHidden) {
      return BooleanPropertyDescriptor.builder()
        .key(keyAndLabel)
        .label(keyAndLabel)
        .instructionText(instructions)
        .displayMode(BooleanDisplayMode.RADIO_BUTTON)
        .refresh(RefreshPolicy.ALWAYS)
        .isHidden(isHidden)
        .build();
    }


    // used for creating the dropdowns
    private TextPropertyDescriptor dropdownPropertyDescriptor(String keyAndLabel, Choice[] choices, String instruction) {
      // A dropdown here is a text property restricted to the given choices; it also refreshes on
      // change.
      return TextPropertyDescriptor.builder()
        .key(keyAndLabel)
        .label(keyAndLabel)
        .choices(choices)
        .instructionText(instruction)
        .refresh(RefreshPolicy.ALWAYS)
        .build();
    }


    // used for Choices Text Inputs
    private TextPropertyDescriptor choiceKeyTextPropertyDescriptor(String keyAndLabel) {
      // Hidden at build time; visibility is later set from addChoices.
      return DomainSpecificLanguage.textProperty()
        .key(keyAndLabel)
        .label(keyAndLabel)
        .refresh(RefreshPolicy.ALWAYS)
        .isHidden(true)
        .build();
    }


    /**
     * Each constant's name is both choice name and value, e.g. RefreshPolicy.ALWAYS gives name and
     * value "ALWAYS", which is what lets valueOf map the stored string back.
     */
    private <E extends Enum<E>> Choice[] createChoicesOutOfEnum(Class<E> enumData) {
      return Arrays.stream(enumData.getEnumConstants())
        .map(enumObj -> DomainSpecificLanguage.choice().name(enumObj.name()).value(enumObj.name()).build())
        .toArray(Choice[]::new);
    }

    // one choice per builder, named after the builder's class
    private Choice[] createTestPropertyDescriptorsChoices(List<PropertyDescriptorBuilder<? extends PropertyDescriptorBuilder>> propertyDescriptorBuilders) {
      // Choice values here must match the getSimpleName comparison in
      // getSelectedTestPropertyDescriptor.
      return propertyDescriptorBuilders.stream()
        .map(builder -> DomainSpecificLanguage.choice()
          .name(builder.getClass().getSimpleName())
          .value(builder.getClass().getSimpleName())
          .build())
        .toArray(Choice[]::new);
    }


    // Read-only label separating the configuration inputs from the selected test property descriptor
    private TextPropertyDescriptor dividingLineLabel() {
      // Read-only text whose label carries the divider message; its key does not match any
      // ChoiceSpecificKeys name, so choice hiding never touches it.
      return DomainSpecificLanguage.textProperty()
        .key("dividingLine")
        .label("----- Your Selected Test Property Descriptor will display below ----")
        .isReadOnly(true).build();
    }
  }


  //Descriptors
  static IntegrationTemplateDescriptor integrationTemplateDescriptor = IntegrationTemplateDescriptor.builder()
    .integrationTemplateClassFactory(() -> PropertyDescriptorIntegrationTemplate.class)
    .integrationTemplateFactory(PropertyDescriptorIntegrationTemplate::new)
    .templateId(TemplateId.builder().withRawSegment(INTEGRATION_ID).build())
    .connectedSystemTemplateId(TemplateId.builder().withRawSegment(CONNECTED_SYSTEM_ID).build())
    .isWrite(false)
    .getInfoFunction(locale -> IntegrationTemplateInfo.builder()
      .localizedName("Property Descriptor Test Integration")
      .localizedDescription("Property Descriptor Test template for testing all property types")
      .build()
    )
    .build();

  /**
   * Refers to integrationTemplateDescriptor, which must stay declared above this field so it is
   * initialized first and not null here.
   */
  static LegacySingleConnectedSystemTemplateDescriptor connectedSystemDescriptor = LegacySingleConnectedSystemTemplateDescriptor.builder()
    .templateId(TemplateId.builder().withRawSegment(CONNECTED_SYSTEM_ID).build())
    .connectedSystemTemplateFactory(PropertyDescriptorConnectedSystemTemplate::new)
    .isInternal(true)
    .integrationTemplateDescriptors(integrationTemplateDescriptor)
    .getInfoFunction(locale -> ConnectedSystemInfo.builder()
      .localizedName("Property Descriptor Test Connected System")
      .localizedDescription("Property Descriptor Test template for testing all property types")
      .build()
    )
    .build();

  /**
   * Only static members and nested classes are used, so no instance is ever needed.
   */
  private TestTemplateForPropertyDescriptorModifiers() {
  }

}
