/*
 * Builds and runs Salesforce SOQL queries from integration settings, either as free text typed by
 * the designer or assembled from an object, field, operator and value chosen in dropdowns.
 * getTemplateConfiguration renders the form for the current mode and, in the dropdown mode,
 * fetches queryable objects and the selected object's metadata. It stores two things for later
 * use: the object's field names, in the label of a hidden FIELD_LIST property, and a USE_QUOTES
 * flag taken from the selected field's SOAP type. createQuery reads both back, so the form must be
 * rendered in that mode before a query is built. createHttpRequest and getRequestMap each build
 * the query independently from the same configuration.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.torneno.connectedsystems.templates.salesforce.ConfigurationResponse;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConfigurationClient;
import com.torneno.connectedsystems.templates.salesforce.SalesforceLocalizer;
import com.torneno.connectedsystems.templates.salesforce.TemplateContext;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.http.client.methods.HttpRequestBase;

public class ExecuteSOQLIntegrationTemplate extends AbstractSalesforceIntegrationTemplate {

  /**
   * Appended to the connected system's instanceURL to form the request endpoint.
   */
  public static final String QUERY_ENDPOINT = "/services/data/v55.0/query/";
  private static final String NAME_KEY = "name";
  /**
   * Key under which the generated query text is added to the request map.
   */
  private static final String QUERY_REQUEST_TAB_LABEL = "SOQL";

  /**
   * Boolean toggle between free-text and dropdown modes; a value that was never set counts as off.
   */
  public static final String CUSTOM_QUERY_MODE = "customQueryMode";
  public static final String CUSTOM_QUERY_KEY = "customQuery";
  public static final String FIELD_DROPDOWN_KEY = "fieldDropdown";
  public static final String OPERATOR_DROPDOWN_KEY = "operatorDropdown";
  public static final String VALUE_KEY = "value";

  /**
   * Required keys once any part of the filter has been filled in, so a partial WHERE clause cannot
   * be saved.
   */
  private static final ImmutableList<String> BASIC_INTEGRATION_FIELD_KEYS =
      ImmutableList.of("object", FIELD_DROPDOWN_KEY, OPERATOR_DROPDOWN_KEY, VALUE_KEY);

  public static final ImmutableList<String> OPERATORS =
      ImmutableList.of("=", "!=", "<", "<=", ">", ">=", "LIKE");

  /**
   * Each choice uses the operator as both name and value, so the chosen value goes verbatim
   * between field and value in the WHERE clause.
   */
  static final List<Choice> OPERATORS_CHOICES =
      ExecuteSOQLIntegrationTemplate.OPERATORS.stream()
          .map(op -> Choice.builder().name(op).value(op).build())
          .collect(Collectors.toList());

  /**
   * Key of a hidden text property whose label stores the comma-joined field names; createQuery
   * uses that label as the SELECT list.
   */
  public static final String FIELD_LIST = "FIELD_LIST_HIDDEN";
  /**
   * Key of a hidden boolean recomputed on every form refresh and read by createQuery to decide
   * whether the value must be quoted.
   */
  public static final String USE_QUOTES = "useQuotes";

  public ExecuteSOQLIntegrationTemplate(
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient,
      UsernamePasswordAuthenticator authenticator) {

    super(httpClientFactory, salesforceConfigurationClient, authenticator);
  }

  public ExecuteSOQLIntegrationTemplate(
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient) {

    super(httpClientFactory, salesforceConfigurationClient, null);
  }

  public ExecuteSOQLIntegrationTemplate() {
    super();
  }

  private boolean isCustomQueryMode(SimpleConfiguration integrationConfiguration) {
    Boolean isCustomQueryMode = integrationConfiguration.getValue(CUSTOM_QUERY_MODE);
    return isCustomQueryMode != null && isCustomQueryMode;
  }

  /**
   * Refreshing on every change re-runs getTemplateConfiguration, so ticking the box swaps the
   * whole property set between the two modes.
   */
  private BooleanPropertyDescriptor getQueryModeCheckbox(SalesforceLocalizer localizer) {
    return booleanProperty(CUSTOM_QUERY_MODE)
        .label(localizer.getText("integration.customQueryMode.label"))
        .displayMode(BooleanDisplayMode.CHECKBOX)
        .refresh(RefreshPolicy.ALWAYS)
        .build();
  }

  /**
   * The field and operator dropdowns lock when metadata or object loading failed or no object is
   * chosen, while the value box locks only on load failure.
   */
  @SuppressWarnings("checkstyle:ParameterNumber")
  private List<PropertyDescriptor> getBasicPropertyDescriptors(
      SalesforceLocalizer localizer,
      boolean isReadOnly,
      boolean objectNotSelected,
      List<String> fieldNames,
      ConfigurationResponse<Choice> choiceResponse) {

    // Each field name serves as both display name and stored value.
    List<Choice> fieldChoices =
        fieldNames.stream()
            .map(field -> Choice.builder().name(field).value(field).build())
            .collect(Collectors.toList());

    // FIELD_LIST joins names with ", ", so fields Id and Name give the label "Id, Name".
    return Arrays.asList(
        getQueryModeCheckbox(localizer),
        objectDropdown(localizer, choiceResponse, RefreshPolicy.ALWAYS),

        dropdownProperty(FIELD_DROPDOWN_KEY, fieldChoices)
            .label(localizer.getText("integration.fieldDropdown.label"))
            .placeholder(localizer.getText("integration.fieldDropdown.placeholder"))
            .isReadOnly(isReadOnly || objectNotSelected)
            .transientChoices(true)
            .refresh(RefreshPolicy.ALWAYS)
            .build(),

        textProperty(FIELD_LIST).label(String.join(", ", fieldNames)).isHidden(true).build(),
        booleanProperty(USE_QUOTES).isHidden(true).build(),

        dropdownProperty(OPERATOR_DROPDOWN_KEY, OPERATORS_CHOICES)
            .placeholder(localizer.getText("integration.operator.placeholder"))
            .isReadOnly(isReadOnly || objectNotSelected)
            .build(),

        textProperty(VALUE_KEY)
            .placeholder(localizer.getText("integration.value.placeholder"))
            .isReadOnly(isReadOnly)
            .instructionText(localizer.getText("integration.value.instructions"))
            .isExpressionable(true)
            .build());
  }

  /**
   * Returns an empty list when either lookup reported an error or no object is selected; otherwise
   * it returns the "name" entry of each metadata record, in metadata order.
   */
  private List<String> getFieldNames(
      SimpleConfiguration integrationConfiguration,
      ConfigurationResponse<Map<String, Object>> metadataResponse,
      Collection<String> errors) {

    if (errors.isEmpty() && !Strings.isNullOrEmpty(integrationConfiguration.getValue("object"))) {
      return metadataResponse.getConfigurationObjects().stream()
          .map(field -> (String) field.get(NAME_KEY))
          .collect(Collectors.toList());
    }

    return new ArrayList<>();
  }

  /**
   * True only when a field is selected and the metadata entry with that exact name has SOAP type
   * xsd:string or tns:ID; for example, a selected Name field of type xsd:string gives true and a
   * numeric field gives false.
   */
  private boolean isStringOrId(
      SimpleConfiguration integrationConfiguration,
      ConfigurationResponse<Map<String, Object>> metadataResponse) {
    String selectedOption = integrationConfiguration.getValue(FIELD_DROPDOWN_KEY);

    if (selectedOption == null || selectedOption.isEmpty()) {
      return false;
    }

    ImmutableList<String> quoteTypes = ImmutableList.of("xsd:string", "tns:ID");
    Predicate<Map<String, Object>> isSelectedStringOrId =
        field ->
            quoteTypes.contains(field.get("soapType")) && selectedOption.equals(field.get(NAME_KEY));
    return metadataResponse.getConfigurationObjects().stream().anyMatch(isSelectedStringOrId);
  }

  /**
   * Rebuilds the query from the configuration and adds it under the SOQL label alongside the base
   * request details.
   */
  @Override
  protected Map<String, Object> getRequestMap(
      HttpRequestBase request,
      ExecutionContext executionContext,
      SimpleConfiguration integrationConfiguration)
      throws IOException {

    Map<String, Object> requestMap =
        super.getRequestMap(request, executionContext, integrationConfiguration);

    requestMap.put(QUERY_REQUEST_TAB_LABEL, createQuery(integrationConfiguration));

    return requestMap;
  }

  @Override
  protected SimpleConfiguration getTemplateConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {

    SalesforceLocalizer localizer = new SalesforceLocalizer(executionContext.getDesignerLocale());

    // Errors are cleared in this branch because no remote lookups run.
    if (isCustomQueryMode(integrationConfiguration)) {
      // In custom query mode, query needs input from the designer so only display the query mode,
      // and query property descriptors
      return integrationConfiguration
          .setProperties(
              getQueryModeCheckbox(localizer),
              textProperty(CUSTOM_QUERY_KEY)
                  .label(localizer.getText("integration.customQuery.label"))
                  .instructionText(
                      localizer.getText(
                          "integration.customQuery.instructions",
                          "=\"Select Id FROM Account WHERE Name = 'myName'\""))
                  .displayHint(DisplayHint.EXPRESSION)
                  .isExpressionable(true)
                  .isRequired(true)
                  .build())
          .setErrors(new ArrayList<>());
    } else {
      TemplateContext templateContext =
          TemplateContext.create(
              integrationConfiguration,
              connectedSystemConfiguration,
              updatedProperty,
              executionContext);

      // Object choices are filtered by each object's queryable attribute.
      ConfigurationResponse<Choice> choiceResponse =
          salesforceConfigurationClient.getAllObjects(
              templateContext, attributes -> (Boolean) attributes.get("queryable"));

      // Field metadata for the selected object feeds both the field list and the quoting decision.
      ConfigurationResponse<Map<String, Object>> metadataResponse =
          salesforceConfigurationClient.getObjectMetadata(templateContext);

      // Messages from both lookups are merged into a set, so an identical error from each appears
      // once.
      Set<String> errors = new HashSet<>(choiceResponse.getError());
      errors.addAll(metadataResponse.getError());

      List<String> fieldNames = getFieldNames(integrationConfiguration, metadataResponse, errors);

      // If metadata call failed, we need to make everything after the object dropdown readonly
      boolean isReadOnly = !metadataResponse.isSuccess() || !choiceResponse.isSuccess();
      // Separate from isReadOnly, so a successful load with no object chosen still locks the field
      // and operator dropdowns but leaves the value box editable.
      boolean objectNotSelected = Strings.isNullOrEmpty(integrationConfiguration.getValue("object"));

      // Stored as a value so createQuery can decide on quoting at run time without fetching
      // metadata again.
      boolean useQuotes = isStringOrId(integrationConfiguration, metadataResponse);

      List<PropertyDescriptor> basicPropertyDescriptors =
          getBasicPropertyDescriptors(
              localizer, isReadOnly, objectNotSelected, fieldNames, choiceResponse);

      // Basic query mode
      return integrationConfiguration
          .setProperties(basicPropertyDescriptors.toArray(new PropertyDescriptor[0]))
          .setErrors(new ArrayList<>(errors))
          .setValue(USE_QUOTES, useQuotes);
    }
  }

  /**
   * Custom mode needs only the query text; otherwise, filling any of field, operator or value
   * makes all four keys required. For example, typing only a value also requires a field and an
   * operator; with none set, only the object is required.
   */
  @Override
  protected List<String> getRequiredIntegrationFieldKeys(
      SimpleConfiguration integrationConfiguration) {
    if (isCustomQueryMode(integrationConfiguration)) {
      return ImmutableList.of(CUSTOM_QUERY_KEY);
    }

    if (isFilterRequired(integrationConfiguration)) {
      return BASIC_INTEGRATION_FIELD_KEYS;
    }

    return ImmutableList.of("object");
  }

  /**
   * Checks only for null, so a value that is present but empty still counts as started.
   */
  private boolean isFilterRequired(SimpleConfiguration integrationConfiguration) {
    return integrationConfiguration.getValue(FIELD_DROPDOWN_KEY) != null
        || integrationConfiguration.getValue(OPERATOR_DROPDOWN_KEY) != null
        || integrationConfiguration.getValue(VALUE_KEY) != null;
  }

  @Override
  protected HttpRequestBase createHttpRequest(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext)
      throws URISyntaxException {

    // The query text is passed separately from the endpoint to the request factory.
    String instanceUrl = connectedSystemConfiguration.getValue("instanceURL");
    String endpoint = instanceUrl + QUERY_ENDPOINT;

    String query = createQuery(integrationConfiguration);
    return httpRequestFactory.buildQueryRequest(executionContext, endpoint, query);
  }

  /**
   * In custom mode the designer's text is returned unchanged. Otherwise, with FIELD_LIST label
   * "Id, Name", object Account, field Name, operator = and value Acme Corp, the result is SELECT
   * Id, Name FROM Account WHERE Name = 'Acme Corp'. With no filter it ends in a trailing space
   * after the object.
   */
  private String createQuery(SimpleConfiguration integrationConfiguration) {
    if (isCustomQueryMode(integrationConfiguration)) {
      return integrationConfiguration.getValue(CUSTOM_QUERY_KEY);
    }

    final String soqlTemplate = "SELECT %s FROM %s %s";
    String object = integrationConfiguration.getValue("object");
    String field = integrationConfiguration.getValue(FIELD_DROPDOWN_KEY);
    String operator = integrationConfiguration.getValue(OPERATOR_DROPDOWN_KEY);
    String value = integrationConfiguration.getValue(VALUE_KEY);
    Boolean useQuotes = integrationConfiguration.getValue(USE_QUOTES);

    // Formatting first is harmless when the value is null, because formatValue returns null
    // unchanged and the filter is then skipped.
    value = formatValue(useQuotes, value);
    String filter = "";
    // A WHERE clause is added only when field, operator and value are all present; otherwise the
    // clause is dropped rather than left partial.
    boolean useFilter = field != null && operator != null && value != null;
    if (useFilter) {
      filter = String.format("WHERE %s %s %s", field, operator, value);
    }

    // Reads the hidden property placed by the dropdown form, so the SELECT list matches the field
    // names from the last render.
    PropertyDescriptor property = integrationConfiguration.getProperty(ExecuteSOQLIntegrationTemplate.FIELD_LIST);
    String allFields = property.getLabel();

    return String.format(soqlTemplate, allFields, object, filter);
  }

  /**
   * Quotes when useQuotes is true, or when an unquoted value is more than a single literal token.
   * A value already wrapped in single quotes is unwrapped first, so 'Acme' and Acme both become
   * 'Acme'.
   */
  private String formatValue(Boolean useQuotes, String value) {
    // Because && binds tighter than ||, a null value is returned as is, and so is an unquoted
    // value matching the token pattern when quoting is off. For example, 42 or 2024-01-01 stays
    // bare, but Acme Corp, which contains a space, becomes 'Acme Corp'.
    if (value == null || (useQuotes == null || !useQuotes) && value.matches("[\\w.:+-]+")) {
      return value;
    }
    // The length check keeps a lone ' from counting as both the opening and the closing quote; it
    // is treated as content and becomes '\''.
    boolean inSingleQuotes = value.length() >= 2 && value.startsWith("'") && value.endsWith("'");
    String content = inSingleQuotes ? value.substring(1, value.length() - 1) : value;
    return String.format("'%s'", sanitizeString(content));
  }

  /**
   * Doubles each backslash not followed by % or _, then escapes single quotes. For example,
   * O'Brien becomes O\'Brien, a\b becomes a\\b, and 50\% is kept as 50\%.
   */
  private String sanitizeString(String string) {
    if (string == null) {
      return "";
    }

    return string.replaceAll("\\\\(?![%_])", "\\\\\\\\").replace("'", "\\'");
  }
}
