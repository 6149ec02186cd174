/*
 * Supplies a connected-system template for exercising the template framework: it describes a
 * configuration form with many property kinds, rebuilds that form's state on each change, echoes a
 * configured value when executed and reports a connection test outcome picked in the form.
 * getConfigurationDescriptor wraps the incoming state map in a root PropertyState, builds one
 * record type and then a root type whose last properties depend on the current shared and modelId
 * values, and finally derives the new state through buildState. The same record type instance
 * backs the record list, the hidden record properties and the conditional record property, and is
 * registered next to the root type. execute and testConnection read single values back out of the
 * stored state by the keys declared here.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import static com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference.from;
import static com.torneno.connectedsystems.DomainSpecificLanguage.booleanProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.choice;
import static com.torneno.connectedsystems.DomainSpecificLanguage.documentProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.doubleProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.encryptedTextProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.listProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.localTypeProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.paragraphProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.state;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.type;

import com.amazonaws.regions.Regions;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DocumentPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Expression;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;
import com.torneno.core.expr.portable.string.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * No fields change after construction, so every call rebuilds its types and state from its
 * arguments alone.
 */
public class TestConnectedSystemTemplate implements LegacyConnectedSystemTemplate {

  /**
   * Reported as the execution time diagnostic when diagnostics are enabled; it is this fixed 5
   * whatever the real duration was.
   */
  public static final long EXECUTION_TIME = 5L;
  /**
   * Paths resolved against the wrapper built from getState() start with this key; paths resolved
   * against the root state itself do not.
   */
  public static final String ROOT_KEY = "root";
  public static final String TEST_ACCESS_KEY = "accessKey";
  /**
   * Key of the record property that buildRootTypeDescriptor adds only when a model id is set, and
   * whose state buildState regenerates when the model id is what changed.
   */
  public static final String AML_RECORD = "record";
  public static final String AML_MODEL_ID = "modelId";
  public static final String AML_MODEL_ENDPOINT_URL = "modelEndpointUrl";
  public static final String EXPRESSIONABLE_RECORD = "expressionableRecord";
  public static final String INTEGER_LIST_PROPERTY_KEY = "listProperty";
  public static final String LOCAL_TYPE_LIST_PROPERTY_KEY = "localTypeListProperty";
  public static final String INTEGER_PROPERTY_KEY = "integerProperty";
  public static final String DOUBLE_PROPERTY_KEY = "doubleProperty";
  public static final String TEXT_PROPERTY_KEY = "textProperty";
  public static final String TEXT_PROPERTY_KEY_EXPRESSIONABLE = "textPropertyExpressionable";
  public static final String ENCRYPTED_PROPERTY_KEY = "encryptedProperty";
  public static final String EXPRESSIONABLE_ENCRYPTED_PROPERTY_KEY = "expressionableEncryptedProperty";
  public static final String BOOLEAN_PROPERTY_KEY = "booleanProperty";
  public static final String TEST_SECRET_ACCESS_KEY = "secretAccessKey";
  public static final String HIDDEN_LOCAL_TYPE_PROPERTY = "hiddenLocalTypeProperty";
  private static final String READ_ONLY = "readOnly";
  /**
   * Holds the same string as REGION below, so both constants name one and the same property.
   */
  public static final String TEST_REGION = "region";
  public static final String SHARED = "shared";
  public static final String HIDDEN = "hidden";
  public static final String RESPONSE = "response";
  /**
   * Used to lift the root entry out of the wrapper state in buildState.
   */
  private static final PropertyPath PATH_TO_ROOT = new PropertyPath(ROOT_KEY);
  /**
   * These three paths carry the root prefix because they are resolved against the wrapper state,
   * not against the root state.
   */
  private static final PropertyPath PATH_TO_RECORD = new PropertyPath(ROOT_KEY, AML_RECORD);
  private static final PropertyPath PATH_TO_MODEL_ID = new PropertyPath(ROOT_KEY, AML_MODEL_ID);
  private static final PropertyPath PATH_TO_SHARED = new PropertyPath(ROOT_KEY, SHARED);

  public static final String TEMPLATE_ID = "test";
  public static final String TEST_ROOT_CONFIGURATION = "TestConfiguration";
  /**
   * Key of the property whose label mirrors the current shared value.
   */
  public static final String UPDATE_ON_SHARED = "updateOnShared";
  public static final String HIDDEN_RECORD = "hiddenRecord";
  public static final String HIDDEN_LIST = "hiddenList";
  public static final String HIDDEN_INTEGER = "hiddenInteger";
  public static final String HIDDEN_ENCRYPTED_TEXT = "hiddenEncryptedText";

  public static final String REGION = "region";

  public static final String OPERATION = "operation";

  /**
   * Its stored value decides testConnection: only CHOICE_SUCCESS yields success.
   */
  public static final String TEST_CONNECTION = "testConnection";
  public static final String CHOICE_SUCCESS = "success";
  public static final String CHOICE_FAILURE = "failure";
  public static final String HIDDEN_DOCUMENT = "hiddenDocument";
  public static final String DOCUMENT_PROPERTY = "documentProperty";
  private static final String PARAGRAPH_PROPERTY_KEY = "paragraphProperty";
  /**
   * Built once per instance and returned for every locale.
   */
  private LegacyConnectedSystemTemplateInfo templateInfo = new LegacyConnectedSystemTemplateInfo("test", "CSTF Main Test", "Helps test CSTF", Arrays.asList("obj_connected_system_default_logo80px.svg"));

  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(Locale locale)
  {
    return templateInfo;
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor,
                                                            PropertyPath updatedProperty,
                                                            ExecutionContext executionContext) {
    // A fresh wrapper receives the current state map; with no current descriptor it stays as
    // state() creates it, and buildState then falls back to default state if its value is null or
    // empty.
    PropertyState rootState = state();
    if (currentConfigurationDescriptor != null) {
      rootState.setValue(currentConfigurationDescriptor.getState());
    }
    // The record type is built first because the root type embeds it, and the root type reads
    // rootState before any new state exists, so its conditional properties reflect the values from
    // before this refresh.
    LocalTypeDescriptor recordType = buildRecordTypeDescriptor();
    LocalTypeDescriptor rootType = buildRootTypeDescriptor(recordType, rootState);
    PropertyState newState = buildState(rootType, recordType, rootState, updatedProperty);
    // The record type is registered beside the root type since several root properties refer to it
    // by type.
    return ConfigurationDescriptor.builder()
      .withTypes(rootType, recordType)
      .withState(newState)
      .build();
  }

  @Override
  public Set<String> getConnectedSystemKeys() {
    // A new set per call, so a caller may change it without affecting later calls; TEST_REGION and
    // REGION give the same key.
    return new HashSet<>(Arrays.asList(TEST_CONNECTION, SHARED, TEST_ACCESS_KEY, TEST_SECRET_ACCESS_KEY, TEST_REGION));
  }

  private LocalTypeDescriptor buildRecordTypeDescriptor() {
    // Twenty text properties; only age, job and y accept expressions, and y alone carries the
    // expression display hint. Its loan field is the one buildState fills in hidden records.
    LocalTypeDescriptor recordType = type()
      .name("Record")
      .properties(
        textProperty().key("age").label("age").isExpressionable(true).build(),
        textProperty().key("job").label("job").isExpressionable(true).build(),
        textProperty().key("marital").label("marital").build(),
        textProperty().key("education").label("education").build(),
        textProperty().key("housing").label("housing").build(),
        textProperty().key("loan").label("loan").build(),
        textProperty().key("contact").label("contact").build(),
        textProperty().key("month").label("month").build(),
        textProperty().key("day_of_week").label("day_of_week").build(),
        textProperty().key("duration").label("duration").build(),
        textProperty().key("campaign").label("campaign").build(),
        textProperty().key("pdays").label("pdays").build(),
        textProperty().key("previous").label("previous").build(),
        textProperty().key("poutcome").label("poutcome").build(),
        textProperty().key("emp_var_rate").label("emp_var_rate").build(),
        textProperty().key("cons_price_idx").label("cons_price_idx").build(),
        textProperty().key("cons_conf_idx").label("cons_conf_idx").build(),
        textProperty().key("euribor3m").label("euribor3m").build(),
        textProperty().key("nr_employed").label("nr_employed").build(),

        textProperty().key("y").label("y").displayHint(DisplayHint.EXPRESSION).isExpressionable(true).build())
      .build();
    return recordType;
  }

  private LocalTypeDescriptor buildRootTypeDescriptor(LocalTypeDescriptor recordType, PropertyState rootState) {
    // Fixed properties come first in a set order; the updateOnShared and record properties are
    // appended afterwards. Shared, read-only, access key, secret and response use
    // RefreshPolicy.NEVER, while operation and model use RefreshPolicy.ALWAYS.
    LocalTypeDescriptor.Builder builder = type()
      .name(TEST_ROOT_CONFIGURATION)
      .properties(
        textProperty().key(TEST_CONNECTION).label(TEST_CONNECTION).isImportCustomizable(true).choices(
          choice().value(CHOICE_SUCCESS).name(CHOICE_SUCCESS).build(),
          choice().value(CHOICE_FAILURE).name(CHOICE_FAILURE).build()).build(),
        textProperty().key(SHARED).label(SHARED).refresh(RefreshPolicy.NEVER).isImportCustomizable(true).build(),
        textProperty().key(READ_ONLY).label("Read Only").isExpressionable(true).isReadOnly(true).refresh(RefreshPolicy.NEVER).build(),
        textProperty().key(TEST_ACCESS_KEY).label("Access Key").refresh(RefreshPolicy.NEVER).build(),
        encryptedTextProperty().key(TEST_SECRET_ACCESS_KEY).label("Secret Access Key").masked(true).refresh(RefreshPolicy.NEVER).isImportCustomizable(true).build(),
        textProperty().key(TEST_REGION).label("Region").isImportCustomizable(true).choices(choice().name("US East 1").value(Regions.US_EAST_1.getName()).build(),choice().name("EU West 1").value(Regions.EU_WEST_1.getName()).build()).build(),
        textProperty().key(OPERATION).label("Operation").refresh(RefreshPolicy.ALWAYS).choices(choice().name("Predict").value("predict").build()).build(),
        textProperty().key(AML_MODEL_ID).label("Model").isExpressionable(true).refresh(RefreshPolicy.ALWAYS).choices(choice().name("binaryModel1").value("binaryModel1").build(), choice().name("binaryModel1EndpointDisabled").value("binaryModel1EndpointDisabled").build(), choice().name("binaryModel1Deleted").value("binaryModel1Deleted").build()).build(),
        textProperty().key(AML_MODEL_ENDPOINT_URL).label("Model Endpoint URL").choices(choice().name("https://realtime.machinelearning.us-east-1.amazonaws.com").value("https://realtime.machinelearning.us-east-1.amazonaws.com").build(),
          choice().name("https://realtime.machinelearning.eu-west-1.amazonaws.com").value("https://realtime.machinelearning.eu-west-1.amazonaws.com").build()).build(),

        textProperty().key(EXPRESSIONABLE_RECORD).label("Expressionable Record").displayHint(DisplayHint.EXPRESSION).isExpressionable(true).build(),
        integerListProperty(),
        localTypeListProperty(recordType),
        buildIntegerProperty(),
        doubleProperty()
          .key(DOUBLE_PROPERTY_KEY)
          .label("Double Property")
          .description("Double property test description")
          .placeholder("Placeholder for double property")
          .isExpressionable(true)
          .build(),
        textProperty().key(TEXT_PROPERTY_KEY).label("Text Property").build(),
        textProperty().key(TEXT_PROPERTY_KEY_EXPRESSIONABLE).label("Text Property Expressionable").isExpressionable(true).build(),
        encryptedTextProperty()
          .key(ENCRYPTED_PROPERTY_KEY)
          .label("Encrypted Property")
          .description("Encrypted property text description")
          .placeholder("Placeholder for encrypted property")
          .isImportCustomizable(true)
          .build(),
        encryptedTextProperty()
          .key(EXPRESSIONABLE_ENCRYPTED_PROPERTY_KEY)
          .label("Expressionable Encrypted Property")
          .description("Encrypted property text description")
          .placeholder("Placeholder for encrypted property")
          .isExpressionable(true)
          .isImportCustomizable(true)
          .build(),
        booleanProperty()
          .key(BOOLEAN_PROPERTY_KEY)
          .label("Boolean Property")
          .displayMode(BooleanDisplayMode.RADIO_BUTTON)
          .isExpressionable(true)
          .description("Radio Button property test description")
          .build(),
        createDocumentProperty(),
        textProperty().key(RESPONSE).label(RESPONSE).refresh(RefreshPolicy.NEVER).build(),
        paragraphProperty().key(PARAGRAPH_PROPERTY_KEY).label("Paragraph Property").build(),
        hiddenText(),
        hiddenLocalType(recordType),
        hiddenList(),
        hiddenEncrypted(),
        hiddenInteger(),
        hiddenDocument(),
        hiddenExpressionableLocalType(recordType)
      );

    // The cast requires the shared value to be a String or null; any other stored type throws
    // ClassCastException.
    String sharedValue = (String)rootState.getValueAtPath(PATH_TO_SHARED);
    // Adds updateOnShared after the fixed list; for example shared "abc" gives it the label "abc",
    // and null or "" gives the label "empty".
    builder = addSharedValueProperty(builder, sharedValue);
    // Compares by identity with !=, so the record property is left out only when the stored model
    // id is the very object Expression.emptyExpression() returns; any other value adds it.
    if (rootState.getValueAtPath(PATH_TO_MODEL_ID) != Expression.emptyExpression()) {
      builder = builder.property(localTypeProperty(recordType)
              .key(AML_RECORD).label("Record").build());
    }
    return builder.build();
  }

  /**
   * Expressionable integer with description and placeholder text.
   */
  private IntegerPropertyDescriptor buildIntegerProperty() {
    return integerProperty()
      .key(INTEGER_PROPERTY_KEY)
      .label("Integer Property")
      .isExpressionable(true)
      .description("Integer property test description")
      .placeholder("Placeholder for integer property")
      .build();
  }

  /**
   * Items use the record type through from(recordType), tying this list to the same descriptor
   * registered in getConfigurationDescriptor.
   */
  private ListTypePropertyDescriptor localTypeListProperty(LocalTypeDescriptor recordType) {
    return listProperty()
      .key(LOCAL_TYPE_LIST_PROPERTY_KEY)
      .label("List of Local Type Property")
      .itemType(from(recordType))
      .description("Help for local type list")
      .instructionText("Instructions for local type list")
      .build();
  }

  /**
   * Items are plain SystemType.INTEGER values rather than records.
   */
  private ListTypePropertyDescriptor integerListProperty() {
    return listProperty()
      .key(INTEGER_LIST_PROPERTY_KEY)
      .label("List of Integer Property")
      .description("Help for int list")
      .instructionText("nstructions for int list")
      .itemType(SystemType.INTEGER)
      .build();
  }

  private DocumentPropertyDescriptor createDocumentProperty() {
    return documentProperty()
      .key(DOCUMENT_PROPERTY)
      .label("Document Property")
      .description("Document property test description")
      .placeholder("Placeholder for document property")
      .isExpressionable(true)
      .build();
  }

  /**
   * Unlike hiddenLocalType, this record-typed property is expressionable, shows as an expression
   * and uses the hiddenLocalTypeProperty key.
   */
  private LocalTypePropertyDescriptor hiddenExpressionableLocalType(LocalTypeDescriptor recordType) {
    return localTypeProperty(recordType)
      .key(HIDDEN_LOCAL_TYPE_PROPERTY)
      .label("Hidden Local Type Property")
      .displayHint(DisplayHint.EXPRESSION)
      .isExpressionable(true)
      .isHidden(true)
      .build();
  }

  /**
   * buildState overwrites its value with "hidden val" on every refresh of a non-empty form.
   */
  private TextPropertyDescriptor hiddenText() {
    return textProperty()
            .key(HIDDEN)
            .label("hidden field")
            .isHidden(true)
            .build();
  }

  /**
   * Record-typed and hidden; buildState sets its loan field to "1017" on each refresh of a
   * non-empty form.
   */
  private LocalTypePropertyDescriptor hiddenLocalType(LocalTypeDescriptor recordType) {
    return localTypeProperty(recordType)
      .key(HIDDEN_RECORD)
      .isHidden(true)
      .build();
  }

  /**
   * Hidden list of strings; buildState never writes to it.
   */
  private ListTypePropertyDescriptor hiddenList() {
    return listProperty()
      .key(HIDDEN_LIST)
      .itemType(SystemType.STRING)
      .isHidden(true)
      .build();
  }

  /**
   * buildState stores "encrypted hidden val" here on each refresh of a non-empty form.
   */
  private EncryptedTextPropertyDescriptor hiddenEncrypted() {
    return encryptedTextProperty()
      .key(HIDDEN_ENCRYPTED_TEXT)
      .isHidden(true)
      .isImportCustomizable(true)
      .build();
  }

  /**
   * buildState stores 7 here on each refresh of a non-empty form.
   */
  private IntegerPropertyDescriptor hiddenInteger() {
    return integerProperty()
      .key(HIDDEN_INTEGER)
      .isHidden(true)
      .build();
  }

  /**
   * Hidden document property; buildState never writes to it.
   */
  private DocumentPropertyDescriptor hiddenDocument() {
    return documentProperty()
      .key(HIDDEN_DOCUMENT)
      .isHidden(true)
      .build();
  }

  /**
   * Mutates and returns the builder it was given, so the reassignment by the caller keeps the same
   * object. The property always appears; only its label varies with the shared value.
   */
  private LocalTypeDescriptor.Builder addSharedValueProperty(LocalTypeDescriptor.Builder builder, String sharedValue ) {
    if (!Strings.isNullOrEmpty(sharedValue)) {
      builder.property(textProperty().key(UPDATE_ON_SHARED).label(sharedValue.toString()).refresh(RefreshPolicy.ALWAYS).build());
    } else {
      builder.property(textProperty().key(UPDATE_ON_SHARED).label("empty").refresh(RefreshPolicy.ALWAYS).build());
    }
    return builder;

  }

  /**
   * Returns either a default state for a new form or the existing root state with hidden values
   * reapplied.
   */
  private PropertyState buildState(LocalTypeDescriptor rootType, LocalTypeDescriptor recordType, PropertyState rootState, PropertyPath updatedProperty) {
    // Given both types so it can resolve properties typed as the record.
    StateGenerator stateGenerator = new NonTokenizingStateGenerator(rootType, recordType);

    // The checks short-circuit, so the unchecked cast to a map runs only on a non-null value; a
    // null or empty map yields the root type's default state, and that branch writes no hidden
    // values.
    if (rootState == null || rootState.getValue() == null || ((Map<String, PropertyState>) rootState.getValue()).isEmpty()) {
      return stateGenerator.generateDefaultState(rootType);
    } else {
      // From here paths are relative to the root state, so they omit ROOT_KEY, unlike the PATH_TO_
      // constants.
      PropertyState newState = rootState.getPropertyStateAtPath(PATH_TO_ROOT);

      // Only an update at root/modelId rebuilds the record: its state is generated from the
      // existing values under root/record and put straight into the root map, changing that map in
      // place.
      if (PATH_TO_MODEL_ID.equals(updatedProperty)) {
        PropertyState recordPropertyState = stateGenerator.generateFromExistingState(recordType, rootState, PATH_TO_RECORD);
        ((Map<String, PropertyState>) newState.getValue()).put(AML_RECORD, recordPropertyState);
      }
      // Reapplied on every later refresh, so edits to these hidden values never persist; for
      // example any change to a filled form leaves hidden as "hidden val", hiddenInteger as 7 and
      // hiddenRecord.loan as "1017".
      return newState.setValueAtPath(new PropertyPath(HIDDEN), "hidden val")
              .setValueAtPath(new PropertyPath(HIDDEN_ENCRYPTED_TEXT), "encrypted hidden val")
              .setValueAtPath(new PropertyPath(HIDDEN_INTEGER),7)
              .setValueAtPath(new PropertyPath(HIDDEN_RECORD, "loan"), "1017");
    }
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {

    // Read from getRootState(), so the path has no root prefix; the cast needs the stored value to
    // be a String or null.
    String execute = (String) configurationDescriptor.getRootState().getValueAtPath(new PropertyPath(RESPONSE));

    // Build up the properties to put into the execution result
    Map<String, Object> executionResponse = new HashMap<>();
    // The response map holds this one entry, and its value may be null because HashMap accepts
    // null values.
    executionResponse.put(RESPONSE, execute);

    // A diagnostic is built and attached on every call; with diagnostics disabled it simply
    // carries no execution time.
    IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder builder = IntegrationDesignerDiagnostic.builder();
    if (executionContext.isDiagnosticsEnabled()) {
      builder.addExecutionTimeDiagnostic(EXECUTION_TIME);
    }
    IntegrationDesignerDiagnostic integrationDesignerDiagnostic = builder.build();

    // Return a successful response built from the execution result map
    return IntegrationResponse.forSuccess(executionResponse)
      .withDiagnostic(integrationDesignerDiagnostic)
      .build();
  }

  /**
   * Decides from the stored testConnection choice only; no outside system is contacted.
   */
  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {

    Map<String, PropertyState> currentState = configurationDescriptor.getState();
    String errorMessage = "errorMessage";
    // Wraps the state map the same way getConfigurationDescriptor does, so the root-prefixed path
    // below resolves.
    PropertyState rootState = state().setValue(currentState);
    Object testConnection = rootState.getValueAtPath(new PropertyPath(ROOT_KEY, TEST_CONNECTION));

    // Calling equals on the constant keeps a null value from throwing; null, "failure" or any
    // other value ends in the error branch with the fixed "errorMessage" text.
    if (CHOICE_SUCCESS.equals(testConnection)) {
      return TestConnectionResult.success();
    }
    else {
      return TestConnectionResult.error(errorMessage);
    }
  }

}
