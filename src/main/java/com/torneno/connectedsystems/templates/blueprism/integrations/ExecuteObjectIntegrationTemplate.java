/*
 * Builds the designer form for invoking one action of a remote object over SOAP, then runs that
 * action. getConfiguration rebuilds the form in stages on each refresh: with no changed property
 * it fetches the object list, an object change fetches that object's actions, and an action change
 * fetches the input types whose properties follow the two dropdowns. Each returned form lists the
 * object and action dropdowns first, and defaultTypes depends on that order when it slices off the
 * input fields. execute drops those two values from the stored state, wraps the rest in a SOAP
 * envelope named by the action, sends it, and returns the result map or a localized error together
 * with request, response and timing diagnostics. The localizer field is only assigned inside
 * getConfiguration, so the dropdown builders need that method to have run first on this instance.
 */
package com.torneno.connectedsystems.templates.blueprism.integrations;

import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;
import com.torneno.connectedsystems.templates.blueprism.BluePrismDiagnosticsFactory;
import com.torneno.connectedsystems.templates.blueprism.BluePrismIntegrationErrorFactory;
import com.torneno.connectedsystems.templates.blueprism.BluePrismLocalizer;
import com.torneno.connectedsystems.templates.blueprism.BluePrismResponse;
import com.torneno.connectedsystems.templates.blueprism.BluePrismSoapClient;
import com.torneno.connectedsystems.templates.blueprism.BluePrismSoapGenerator;
import com.torneno.connectedsystems.templates.blueprism.ProcessOrObjectInfo;
import com.torneno.connectedsystems.templates.blueprism.SoapRequestContext;
import com.torneno.connectedsystems.templates.blueprism.action.GetActionsClient;
import com.torneno.connectedsystems.templates.blueprism.action.GetActionsResult;
import com.torneno.connectedsystems.templates.blueprism.action.GetTypesClient;
import com.torneno.connectedsystems.templates.blueprism.action.GetTypesResult;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.GetProcessesOrObjectResult;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.ProcessOrObjectClient;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdom2.Element;

@TemplateId(name = "ExecuteObjectIntegrationTemplate")
@IntegrationTemplateType(IntegrationTemplateRequestPolicy.WRITE)
public class ExecuteObjectIntegrationTemplate extends SimpleIntegrationTemplate {

  /**
   * Property keys of the two dropdowns; the same strings are used to read the chosen values and to
   * strip them from the request state before sending.
   */
  public static final String OBJECT_KEY = "object";
  public static final String ACTION_KEY = "action";

  /**
   * The three lookup clients are used only by getConfiguration: the object list, the actions of
   * one object, and the input types of one action.
   */
  private final ProcessOrObjectClient processOrObjectClient;

  private final GetActionsClient getActionsClient;

  private final GetTypesClient getTypesClient;

  /**
   * Set again from the designer locale on every getConfiguration call and read by both dropdown
   * builders; it stays null until that first call.
   */
  private BluePrismLocalizer localizer;

  /**
   * Used only by execute, and replaceable through the two-argument constructor.
   */
  private BluePrismSoapGenerator bluePrismSoapGenerator;

  private BluePrismSoapClient soapClient;

  /**
   * Default wiring, with every collaborator created here.
   */
  public ExecuteObjectIntegrationTemplate() {
    this.processOrObjectClient = new ProcessOrObjectClient();
    this.getActionsClient = new GetActionsClient();
    this.getTypesClient = new GetTypesClient();

    this.bluePrismSoapGenerator = new BluePrismSoapGenerator();
    this.soapClient = new BluePrismSoapClient();
  }

  /**
   * Takes the three lookup clients and keeps SOAP generation and sending on their defaults.
   */
  public ExecuteObjectIntegrationTemplate(
      ProcessOrObjectClient processOrObjectClient,
      GetActionsClient getActionsClient,
      GetTypesClient getTypesClient) {
    this.processOrObjectClient = processOrObjectClient;
    this.getActionsClient = getActionsClient;
    this.getTypesClient = getTypesClient;

    this.bluePrismSoapGenerator = new BluePrismSoapGenerator();
    this.soapClient = new BluePrismSoapClient();
  }

  /**
   * Takes the SOAP client and envelope generator and keeps the lookup clients on their defaults.
   */
  public ExecuteObjectIntegrationTemplate(BluePrismSoapClient soapClient, BluePrismSoapGenerator soapGenerator) {
    this.processOrObjectClient = new ProcessOrObjectClient();
    this.getActionsClient = new GetActionsClient();
    this.getTypesClient = new GetTypesClient();

    this.bluePrismSoapGenerator = soapGenerator;
    this.soapClient = soapClient;
  }

  /**
   * A null updatedProperty is treated as a full reload that re-runs every lookup. A changed object
   * or action re-runs only the lookups downstream of it, and a change to any other field rebuilds
   * the form from stored values.
   */
  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
                                                 final SimpleConfiguration connectedSystemConfiguration,
                                                 final PropertyPath updatedProperty,
                                                 final ExecutionContext executionContext) {
    // Cleared first so that the errors shown after this pass come only from its own lookups; the
    // general list and both dropdown keys are reset.
    clearErrors(integrationConfiguration);
    // Must come before any dropdown builder, because they read their labels through this field.
    localizer = new BluePrismLocalizer(executionContext.getDesignerLocale());
    final String host = connectedSystemConfiguration.getValue("host");

    // Without a host nothing can be fetched, so the form is returned read-only with a
    // required-connection error.
    if (connectedSystemNotSelected(host)) {
      return integrationForErrorWithTypes(
          integrationConfiguration,
          Collections.singletonList(localizer.getText("integration.validationError.connectedSystemRequired"))
      );
    }

    // The object list is fetched only on a full reload; on other refreshes objectAndAction reuses
    // the choices already stored on the dropdown.
    if (updatedProperty == null) {
      final GetProcessesOrObjectResult getObjectResult = processOrObjectClient.getBluePrismObjectInfo(executionContext, host, localizer);
      if (getObjectResult.isErrorResponse()) {
        return integrationForErrorWithTypes(
            integrationConfiguration,
            ImmutableList.of(getObjectResult.getValidationMessage()));
      }

      final List<Choice> objectChoices = getObjectChoices(integrationConfiguration, getObjectResult);
      final TextPropertyDescriptor objectDropdown = getObjectDropdown(objectChoices);

      integrationConfiguration.setProperties(objectDropdown);
    }

    final String objectUrl = integrationConfiguration.getValue(OBJECT_KEY);

    // The action is reset when the object is empty or was just changed, because its choices belong
    // to the previous object. With no object the form ends here, and the action dropdown is
    // read-only because objectAndAction sees an empty object.
    if (shouldClearAction(updatedProperty, objectUrl)) {
      integrationConfiguration.setValue(ACTION_KEY, null);
      if (objectNotSelected(objectUrl)) {
        final List<PropertyDescriptor> propertyDescriptors = objectAndAction(integrationConfiguration);
        return integrationConfiguration.setProperties(propertyDescriptors.toArray(new PropertyDescriptor[0]));
      }
    }

    final boolean reloadOrObjectSelected = updatedProperty == null || new PropertyPath(OBJECT_KEY).equals(updatedProperty);

    // Actions are fetched on a reload or a new object. On failure the error is attached to the
    // object field and the action dropdown is locked.
    if (reloadOrObjectSelected) {
      final GetActionsResult actionsResult = getActionsClient.getActions(executionContext, host, objectUrl);
      if (!actionsResult.isSuccess()) {
        integrationConfiguration = defaultIntegration(integrationConfiguration);
        integrationConfiguration.setErrors(OBJECT_KEY, actionsResult.getErrors());
        integrationConfiguration.getProperty(ExecuteObjectIntegrationTemplate.ACTION_KEY).update(pd -> pd.isReadOnly(true));
        return integrationConfiguration;
      }

      final List<Choice> actions = actionsResult.getActions();
      // On success the form becomes just the object dropdown and an editable action dropdown; any
      // type fields are dropped, and the type step below adds them back if an action is still
      // chosen.
      integrationConfiguration.setProperties(
          integrationConfiguration.getProperty(OBJECT_KEY),
          getActionDropdown(actions, false)
      );
    }

    final String action = integrationConfiguration.getValue(ACTION_KEY);

    final boolean actionNotSelected = action == null || action.isEmpty();

    // With no action there are no inputs to show, so only the two dropdowns are returned.
    if (actionNotSelected) {
      return defaultIntegration(integrationConfiguration);
    }

    final boolean reloadOrActionSelected = new PropertyPath(ACTION_KEY).equals(updatedProperty) || updatedProperty == null;

    // Types are fetched on a reload or an action change. On failure the error goes on the action
    // field and the input fields are dropped.
    if (reloadOrActionSelected) {
      final GetTypesResult typesResult = getTypesClient.getTypes(executionContext, host, objectUrl, action);

      if (!typesResult.isSuccess()) {
        integrationConfiguration = defaultIntegration(integrationConfiguration);
        integrationConfiguration.setErrors(ACTION_KEY, typesResult.getErrors());
        return integrationConfiguration;
      }

      // Each returned type is passed to localTypeProperty before the property list that uses those
      // types is set.
      typesResult.getTypes().forEach(this::localTypeProperty);

      // Object and action come first, then the action's input properties, which keeps the order
      // defaultTypes relies on.
      final PropertyDescriptor[] propertyDescriptors = ImmutableList.<PropertyDescriptor>builder()
          .addAll(objectAndAction(integrationConfiguration))
          .addAll(typesResult.getProperties())
          .build()
          .toArray(new PropertyDescriptor[0]);

      return integrationConfiguration.setProperties(propertyDescriptors);
    }

    // Reached when some input field changed: the stored input fields are kept and nothing is
    // fetched.
    return defaultIntegrationWithTypes(integrationConfiguration);
  }

  private boolean objectNotSelected(String objectUrl) {
    return objectUrl == null || objectUrl.isEmpty();
  }

  private boolean connectedSystemNotSelected(String host) {
    return host == null || host.isEmpty();
  }

  /**
   * readOnly is passed as true only by objectAndAction, and only when no object is chosen.
   */
  private TextPropertyDescriptor getActionDropdown(List<Choice> actions, boolean readOnly) {
    return dropdownProperty(ACTION_KEY, actions)
        .label(localizer.getText("blueprism.integration.action.label"))
        .isRequired(true)
        .isReadOnly(readOnly)
        .refresh(RefreshPolicy.ALWAYS)
        .build();
  }

  /**
   * True for an empty object or when the object dropdown itself changed. With an object chosen and
   * a null updatedProperty the equals check is false, so a reload keeps the action.
   */
  private boolean shouldClearAction(PropertyPath updatedProperty, String object) {
    return object == null || object.isEmpty() || new PropertyPath(OBJECT_KEY).equals(updatedProperty);
  }

  /**
   * Keeps the existing fields, attaches the general errors and makes every property read-only
   * while the error stands.
   */
  private SimpleConfiguration integrationForErrorWithTypes(SimpleConfiguration integrationConfiguration, List<String> validations) {
    integrationConfiguration = defaultIntegrationWithTypes(integrationConfiguration);
    integrationConfiguration.setErrors(validations);
    setPropertiesReadOnly(integrationConfiguration);
    return integrationConfiguration;
  }

  /**
   * Returns only the two dropdowns with their previous choices, so any type fields are dropped.
   */
  private SimpleConfiguration defaultIntegration(SimpleConfiguration integrationConfiguration) {
    final List<PropertyDescriptor> propertyDescriptors = objectAndAction(integrationConfiguration);
    return integrationConfiguration.setProperties(propertyDescriptors.toArray(new PropertyDescriptor[0]));
  }

  /**
   * Example: with properties [object, action, a, b] and an action chosen, the result is object,
   * action, a, b; with no action it is just object, action. Each stored type is passed to
   * localTypeProperty again.
   */
  private SimpleConfiguration defaultIntegrationWithTypes(SimpleConfiguration integrationConfiguration) {
    final List<PropertyDescriptor> propertyDescriptors = objectAndAction(integrationConfiguration);
    final String action = integrationConfiguration.getValue(ACTION_KEY);

    final boolean actionNotSelected = action == null || action.isEmpty();

    final List<PropertyDescriptor> additionalFields = defaultTypes(integrationConfiguration, actionNotSelected);

    propertyDescriptors.addAll(additionalFields);
    integrationConfiguration.toConfiguration().getTypes().values().forEach(this::localTypeProperty);

    return integrationConfiguration.setProperties(propertyDescriptors.toArray(new PropertyDescriptor[0]));
  }

  /**
   * Rebuilds both dropdowns from the choices stored on the current properties, so no lookup is
   * needed here.
   */
  private List<PropertyDescriptor> objectAndAction(SimpleConfiguration integrationConfiguration) {

    final List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();

    final List<Choice> oldObjects = getOldChoices(integrationConfiguration, OBJECT_KEY);
    final TextPropertyDescriptor objectDropdown = getObjectDropdown(oldObjects);
    propertyDescriptors.add(objectDropdown);

    final String object = integrationConfiguration.getValue(OBJECT_KEY);
    final boolean objectNotSelected = object == null || object.isEmpty();
    final List<Choice> oldActions = getOldChoices(integrationConfiguration, ACTION_KEY);
    final TextPropertyDescriptor actionDropdown = getActionDropdown(oldActions, objectNotSelected);
    propertyDescriptors.add(actionDropdown);

    return propertyDescriptors;
  }

  /**
   * Assumes the first two properties are object and action, so four properties give the last two.
   * A list shorter than two makes subList throw IndexOutOfBoundsException.
   */
  private List<PropertyDescriptor> defaultTypes(SimpleConfiguration integrationConfiguration, boolean actionNotSelected) {
    if (actionNotSelected) {
      return Collections.emptyList();
    }

    final List<PropertyDescriptor> properties = integrationConfiguration.getProperties();
    final int size = properties.size();
    return properties.subList(2, size);
  }

  private TextPropertyDescriptor getObjectDropdown(List<Choice> objectChoices) {
    return dropdownProperty(OBJECT_KEY, objectChoices)
        .label(localizer.getText("blueprism.integration.object.label"))
        .description(localizer.getText("blueprism.integration.object.description"))
        .isRequired(true)
        .refresh(RefreshPolicy.ALWAYS)
        .build();
  }

  private List<Choice> getObjectChoices(SimpleConfiguration integrationConfiguration, GetProcessesOrObjectResult getObjectResult) {
    List<Choice> objectChoices;
    if (getObjectResult.isErrorResponse()) {
      objectChoices = getOldChoices(integrationConfiguration, OBJECT_KEY);
    } else  {
      objectChoices = objectInfoAsChoice(getObjectResult.getProcessOrObjectInfo());
    }
    return objectChoices;
  }

  /**
   * The cast assumes the property under key is a text property. A missing property, or one without
   * choices, yields an empty list.
   */
  private List<Choice> getOldChoices(SimpleConfiguration integrationConfiguration, String key) {
    final TextPropertyDescriptor object = (TextPropertyDescriptor) integrationConfiguration.getProperty(key);
      if (object != null && object.getChoices() != null) {
        return object.getChoices();
      }

    return Collections.emptyList();
  }


  /**
   * Each choice shows the name and stores the URL. That URL later becomes objectUrl for the action
   * and type lookups and the object in the SOAP request context.
   */
  private List<Choice> objectInfoAsChoice(List<ProcessOrObjectInfo> objectInfo) {
    return objectInfo.stream()
        .map(info -> Choice.builder().name(info.getName()).value(info.getUrl()).build())
        .collect(Collectors.toList());
  }

  private void setPropertiesReadOnly(SimpleConfiguration integrationConfiguration) {
    integrationConfiguration.getProperties().forEach(p -> p.update(pd -> pd.isReadOnly(true)));
  }

  private void clearErrors(SimpleConfiguration integrationConfiguration) {
    integrationConfiguration.setErrors(Collections.emptyList());
    integrationConfiguration.setErrors(OBJECT_KEY, Collections.emptyList());
    integrationConfiguration.setErrors(ACTION_KEY, Collections.emptyList());
  }

  /**
   * Runs the chosen action once with the current inputs and does not call any lookup client.
   */
  @Override
  protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext) {
    String action = integrationConfiguration.getValue(ACTION_KEY);

    SoapRequestContext executeObjectRequest = getBluePrismExecutionInfo(
        connectedSystemConfiguration,
        integrationConfiguration
    );
    // Only the input fields remain after getRequestData strips the two dropdown values.
    Map<String, PropertyState> requestDataStateMap = getRequestData(integrationConfiguration.toConfiguration());
    Element soapRequestEnvelope = bluePrismSoapGenerator.createSoapEnvelope(requestDataStateMap, action);
    Locale designerLocale = executionContext.getDesignerLocale();
    BluePrismDiagnosticsFactory bluePrismDiagnosticsFactory = new BluePrismDiagnosticsFactory(designerLocale);
    // The diagnostic gets a separate copy of the envelope, so it and the sent request do not share
    // one JDOM element tree.
    Map<String, Object> requestTabDiagnostic = bluePrismDiagnosticsFactory
        .createRequestTabDiagnostic(executeObjectRequest, soapRequestEnvelope.clone());

    IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder = IntegrationDesignerDiagnostic.builder();
    diagnosticBuilder.addRequestDiagnostic(requestTabDiagnostic);
    // Timing starts after the request diagnostic is built and stops after the response diagnostic,
    // so it covers sending plus that step.
    Long startTime = System.currentTimeMillis();

    BluePrismResponse blueprismResponse = soapClient.sendRequest(
        soapRequestEnvelope,
        executeObjectRequest,
        executionContext.getProxyConfigurationData());

    Map<String, Object> responseTabDiagnostic = bluePrismDiagnosticsFactory
        .createResponseTabDiagnostic(blueprismResponse);
    diagnosticBuilder.addResponseDiagnostic(responseTabDiagnostic);
    diagnosticBuilder.addExecutionTimeDiagnostic(System.currentTimeMillis() - startTime);

    if (!blueprismResponse.isError()) {
      return IntegrationResponse.forSuccess(blueprismResponse.getResultMap())
          .withDiagnostic(diagnosticBuilder.build())
          .build();
    }

    // The error is built twice: the designer-locale copy goes into the diagnostic, and the
    // execution-locale copy is returned to the caller.
    IntegrationError errorWithDesignerLocale = new BluePrismIntegrationErrorFactory(designerLocale)
        .getIntegrationError(blueprismResponse.getException());
    IntegrationError errorWithExecutionLocale = new BluePrismIntegrationErrorFactory(executionContext.getExecutionLocale())
        .getIntegrationError(blueprismResponse.getException());

    diagnosticBuilder.addErrorDiagnostic(errorWithDesignerLocale);

    return IntegrationResponse.forError(errorWithExecutionLocale)
        .withDiagnostic(diagnosticBuilder.build())
        .build();
  }

  /**
   * The root value is cast unchecked to a map. Removing object and action from the map returned by
   * getValue means only input fields reach the envelope.
   */
  @SuppressWarnings("unchecked")
  private Map<String, PropertyState> getRequestData(ConfigurationDescriptor integrationConfigDescriptor) {
    PropertyState rootState = integrationConfigDescriptor.getRootState();
    Map<String, PropertyState> stateMap = (Map<String, PropertyState>) rootState.getValue();

    // don't include object and action in our request
    stateMap.remove(OBJECT_KEY);
    stateMap.remove(ACTION_KEY);
    return stateMap;
  }

  /**
   * Credentials and host come from the connected system, the object URL from the chosen dropdown
   * value, and the types from the stored configuration.
   */
  private SoapRequestContext getBluePrismExecutionInfo(SimpleConfiguration connectedSystem, SimpleConfiguration integrationConfiguration) {
    final String host = connectedSystem.getValue("host");
    final String username = connectedSystem.getValue("username");
    final String password = connectedSystem.getValue("password");
    final String object = integrationConfiguration.getValue(OBJECT_KEY);

    return new SoapRequestContext(username, password, host, object, integrationConfiguration.toConfiguration().getTypes());
  }
}
