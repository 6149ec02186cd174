/*
 * Builds a fixed configuration form in which each field type carries a preset value and a preset
 * error message, so that the error display for each type can be observed.
 * getConfigurationDescriptor first builds three local types: a structure type, an expressionable
 * type and a root type that embeds the other two. It then builds nested PropertyState maps whose
 * shapes mirror those types and places them under the root state. The incoming descriptor, updated
 * property and context are never read, so each call yields an equivalent form. execute returns
 * null, testConnection throws, and no connected-system keys are declared.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import static com.torneno.connectedsystems.DomainSpecificLanguage.booleanProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.documentProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.doubleProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.encryptedTextProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.listProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.localTypeProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.state;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * <p>This Test CS is used to exhibit error display behavior for each type of field supported by the CSTF.
 *
 * <p>Note that it does not return any data.
 */
@Component
public class FieldValidationsTestConnectedSystemTemplate implements LegacyConnectedSystemTemplate {

  /**
   * Used both as the document property key in the root type and as the key of its state entry,
   * which keeps the state aligned with the descriptor.
   */
  public static final String DOCUMENT_FIELD = "documentField";

  /**
   * The locale argument is not used, so the name and description text is the same for every
   * locale.
   */
  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(Locale locale) {
    return new LegacyConnectedSystemTemplateInfo(
        "FieldValidationsTestConnectedSystemTemplate",
        "Field Validations Test",
        "Exercises error display for each field type supported by the CSTF.",
        new ArrayList<>());
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
    // The two nested types are built first because getConfigLocalTypeDescriptor needs them as
    // arguments to embed them as local-type properties.
    LocalTypeDescriptor structureType = getStructureLocalTypeDescriptor();
    LocalTypeDescriptor expressionConfigType = getExpressionConfigLocalTypeDescriptor();
    LocalTypeDescriptor configType = getConfigLocalTypeDescriptor(structureType, expressionConfigType);

    // Builds nested propertyState for structureType nested in configType
    HashMap<String, Object> structureStateMap = new HashMap<>();
    // Below are nested propertyState for structureType
    structureStateMap.put("nestedTextField", state()
        .setType(SystemType.STRING)
        .setValue("This field has validations.")
        .setError("This is an error in a nested text field."));
    // This sibling has a value but no error, so an erroring field and a valid field appear side by
    // side in the same structure.
    structureStateMap.put("nestedTextFieldValid", state()
        .setType(SystemType.STRING)
        .setValue("This field has no validations."));
    // The structure gets its own error in addition to the one on nestedTextField, so the form
    // shows a container-level error and a field-level error together.
    PropertyState nestedStructurePropertyState = state()
        .setType(structureType)
        .setValue(structureStateMap)
        .setError("This is an error in the structure.");

    // List <TextPropertyState>
    PropertyState listPropertyState = state()
        .setType(TypeReference.from(ListTypeDescriptor.builder()
            .ofType(SystemType.STRING)
            .build()))
        .setValue(Arrays.asList(
            state()
                .setType(SystemType.STRING)
                .setValue("foo")
                .setError("This list item has errors; the other does not."),
            state()
                .setType(SystemType.STRING)
                .setValue("bar")))
        .setError("This is an error on the list container.");

    // Root state of the configuration
    HashMap<String, Object> rootStateMap = new HashMap<>();

    // Each key put into rootStateMap matches a property key declared in
    // getConfigLocalTypeDescriptor, which is how each state entry is paired with its field.
    rootStateMap.put("textField", state()
        .setType(SystemType.STRING)
        .setValue("This is text...")
        .setError("There is an error in the text."));
    rootStateMap.put("integerField", state()
        .setType(SystemType.INTEGER)
        .setValue(10)
        .setError("This is an integer error."));
    rootStateMap.put("doubleField", state()
        .setType(SystemType.DOUBLE)
        .setValue(Math.PI)
        .setError("This is a double error."));
    // The document field's state is typed SystemType.DOCUMENT and carries a fixed numeric value.
    rootStateMap.put(DOCUMENT_FIELD, state()
        .setType(SystemType.DOCUMENT)
        .setValue(1000)
        .setError("This is a document error."));
    // The list state built above carries one error on its container and one on its first item
    // only.
    rootStateMap.put("listField", listPropertyState);
    rootStateMap.put("structureField", nestedStructurePropertyState);
    // Paired with the encryptedTextProperty keyed "encryptedField", which is also marked
    // import-customizable.
    rootStateMap.put("encryptedField", state()
        .setType(SystemType.ENCRYPTED)
        .setValue("dummyValue")
        .setError("encryptedField error"));

    // The root state carries an error of its own, so root-level, field-level, item-level and
    // nested errors all appear in one descriptor.
    PropertyState rootPropertyState = state()
        .setType(configType)
        .setValue(rootStateMap)
        .setError("This is an error of the root object.");

    // Localtype expressionable
    Map<String, Object> expressionableStateMap = new HashMap<>();
    // Each field of the expressionable type gets its own error, while the state that wraps these
    // fields gets none.
    expressionableStateMap.put("expIntegerField", state()
        .setType(SystemType.INTEGER)
        .setValue(19)
        .setError("This is an error in an integer field wrapped by an EditLinkLayout in a grid."));
    expressionableStateMap.put("expDoubleField", state()
        .setType(SystemType.DOUBLE)
        .setValue(Math.E)
        .setError("This is an error in a double field wrapped by an EditLinkLayout in a grid."));
    expressionableStateMap.put("expTextField", state()
        .setType(SystemType.STRING)
        .setValue("Jordan")
        .setError("This is an error in a text field wrapped by an EditLinkLayout in a grid."));
    expressionableStateMap.put("expBoolField", state()
        .setType(SystemType.BOOLEAN)
        .setValue(true)
        .setError("This is an error in a boolean field wrapped by an EditLinkLayout in a grid."));
    // Unlike the structure state, no error is set here, so only the inner field errors appear for
    // this group.
    PropertyState expressionablePropertyState = state()
        .setType(expressionConfigType)
        .setValue(expressionableStateMap);
    // The entry is added under the key of the localTypeExpressionable property after
    // rootPropertyState has been built.
    rootStateMap.put("localTypeExpressionable", expressionablePropertyState);

    // All three types are registered, because the root type refers to the structure and expression
    // types through its local-type properties.
    return ConfigurationDescriptor.builder()
        .withTypes(configType, structureType, expressionConfigType)
        .withState(rootPropertyState)
        .build();
  }

  /**
   * Declares one property of each supported kind, and the keys here must match the keys used in
   * rootStateMap. Both local-type properties reuse types built by the caller, and
   * localTypeExpressionable is marked expressionable at the property level as well as on each of
   * its inner fields.
   */
  private LocalTypeDescriptor getConfigLocalTypeDescriptor(LocalTypeDescriptor structureType, LocalTypeDescriptor expressionConfigType) {
    return type().name("TestValidationsConfiguration")
        .properties(
            textProperty()
                .key("textField")
                .label("Text Field")
                .build(),
            integerProperty()
                .key("integerField")
                .label("Integer Field")
                .build(),
            doubleProperty()
                .key("doubleField")
                .label("Double Field")
                .build(),
            listProperty()
                .key("listField")
                .label("List Field")
                .itemType(SystemType.STRING)
                .build(),
            documentProperty()
                .key(DOCUMENT_FIELD)
                .label("Document Field")
                .build(),
            localTypeProperty(structureType)
                .key("structureField")
                .label("Structure Field")
                .build(),
            encryptedTextProperty()
                .key("encryptedField")
                .label("Encrypted Field")
                .isImportCustomizable(true)
                .build(),
            localTypeProperty(expressionConfigType)
                .key("localTypeExpressionable")
                .label("Local Type Expressionable")
                .isExpressionable(true)
                .build()
        )
        .build();
  }

  /**
   * Every field here is expressionable, and the boolean is shown as radio buttons, giving each
   * input style an erroring field.
   */
  private LocalTypeDescriptor getExpressionConfigLocalTypeDescriptor() {
    return type().name("ExpressionConfigType")
        .properties(
            integerProperty()
                .key("expIntegerField")
                .label("Exp Integer Field")
                .isExpressionable(true)
                .build(),
            doubleProperty()
                .key("expDoubleField")
                .label("Exp Double Field")
                .isExpressionable(true)
                .build(),
            textProperty()
                .key("expTextField")
                .label("Exp Text Field")
                .isExpressionable(true)
                .build(),
            booleanProperty()
                .key("expBoolField")
                .label("Exp Bool Field")
                .isExpressionable(true)
                .displayMode(BooleanDisplayMode.RADIO_BUTTON)
                .build()
        ).build();
  }

  /**
   * Holds one text field that gets an error and one that stays valid, for comparison inside a
   * nested structure.
   */
  private LocalTypeDescriptor getStructureLocalTypeDescriptor() {
    return type().name("StructureType")
        .properties(
            textProperty()
                .key("nestedTextField")
                .label("Nested Text Field")
                .build(),
            textProperty()
                .key("nestedTextFieldValid")
                .label("Valid Nested Text Field")
                .build()
        ).build();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    // No data is returned, matching the class's purpose of showing configuration errors only.
    return null;
  }

  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    // Connection testing is not supported, so any attempt to test this connected system fails with
    // this exception.
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public Set<String> getConnectedSystemKeys() {
    // Returns a new empty set, so no property key of this template is treated as a
    // connected-system key.
    return new HashSet<>();
  }
}
