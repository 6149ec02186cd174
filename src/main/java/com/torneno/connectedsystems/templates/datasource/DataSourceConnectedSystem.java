/*
 * Provides the shared connected-system template for JDBC data sources. A subclass sets dbType in
 * its constructor and may override the protected hooks for URL and property checks, display name,
 * notices, supported auth types and token property key. This class uses those hooks to build the
 * designer form, fill derived values, validate input and test the connection. getConfiguration
 * rebuilds the whole field list on every call from the values already entered, so choosing an auth
 * type or ticking the scope box changes which fields appear after the refresh. testConnection
 * reads the same keys, passes them to the platform's connection tester and maps any returned error
 * string to a localized message.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphHeight;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class DataSourceConnectedSystem extends SimpleTestableConnectedSystemTemplate {

  public static final String AUTH_TYPE_KEY = "authType";
  public static final String CLIENT_ID_KEY = "clientId";
  public static final String CLIENT_SECRET_KEY = "clientSecret";
  public static final String CONNECTION_URL_KEY = "connectionUrl";
  public static final String DATASOURCE_ACCESS_TOKEN_PROPERTY_KEY = "dsOAuthTokenProperty";
  public static final String DEPRECATION_NOTICE_KEY = "deprecationNotice";
  public static final String INCLUDE_SCOPE_KEY = "includeScope";
  public static final String MAX_CONNECTIONS_KEY = "maxConnections";
  public static final String AUTOSCALE_MAX_CONNECTIONS_KEY = "autoscaleMaxConnections";
  public static final String PASSWORD_KEY = "password";
  public static final String PROPERTIES_KEY = "properties";
  public static final String SCOPE_KEY = "scope";
  public static final String TLS_OPTIONS_KEY = "tlsOptions";
  public static final String TOKEN_REQUEST_ENDPOINT_KEY = "tokenUrl";
  public static final String TOKEN_REQUEST_ADDITIONAL_PARAMETERS_KEY = "tokenRequestAdditionalParameters";
  public static final String USERNAME_KEY = "username";

  /**
   * Used only as the placeholder of the max connections field; this value is never written into
   * the configuration.
   */
  private static final int DEFAULT_MAX_CONNS = 100;
  // Semicolon-separated key=value pairs; an empty value (no properties at all) is also allowed
  private static final String PROPS_REGEX = "([^;]+=[^;]+;\\s*)*([^;]+=[^;]+)?";
  /**
   * Set by each subclass constructor. It selects the example URL, validation regex, error
   * templates, notices and default display name. isUrlValid and getDbDisplayNameForTestConn
   * dereference it directly.
   */
  protected DbType dbType;

  /**
   * Runs on every refresh. It reads the current auth type and scope flag first because they decide
   * which descriptors are added. It then installs the descriptors, fills derived values, and
   * validates last so the errors match the values as they now stand.
   */
  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {
    final DataSourceLocalizer dataSourceLocalizer = new DataSourceLocalizer(executionContext.getDesignerLocale());

    List<PropertyDescriptor<?>> propertyDescriptors = new ArrayList<>();

    // default authentication type is Basic auth
    AuthType selectedAuthType = AuthType.BASIC;

    // Initial values set to handle state during this connected system's initial creation
    boolean includeScope = false;

    try {
      // Check the auth type the user has selected already in order to show/configure other fields
      selectedAuthType = AuthType.valueOf((String) configuration.getValue(AUTH_TYPE_KEY));
    } catch (Exception ignored) {
      // A missing or unknown auth type falls back to Basic auth
    }

    // The cast throws for a non-Boolean, and unboxing throws for null, so either case leaves
    // includeScope false and the scope field hidden.
    try {
      // Check the include scope value the user has selected already in order to show/configure other fields
      includeScope = (boolean) configuration.getValue(INCLUDE_SCOPE_KEY);
    } catch (Exception ignored) {
    }

    // Only the read-only field is declared here; its text is written after setProperties under the
    // same includeDeprecationNotice check.
    if (includeDeprecationNotice()) {
      //Deprecation notice, if applicable
      propertyDescriptors.add(
          textProperty(DEPRECATION_NOTICE_KEY)
              .label(dataSourceLocalizer.getCsLabel(DEPRECATION_NOTICE_KEY))
              .isReadOnly(true)
              .build());
    }

    // Connection url
    propertyDescriptors.add(textProperty(CONNECTION_URL_KEY)
        .label(dataSourceLocalizer.getCsLabel(CONNECTION_URL_KEY))
        .placeholder(dataSourceLocalizer.getExampleUrl(dbType))
        .isRequired(true)
        .isImportCustomizable(true)
        .refresh(RefreshPolicy.ALWAYS)
        .build());

    // Like the deprecation notice, this read-only field gets its text later, under the same
    // includeTLSOptionsNotice check.
    if (includeTLSOptionsNotice()) {
      // TLS options, if applicable
      propertyDescriptors.add(textProperty(TLS_OPTIONS_KEY)
          .label(dataSourceLocalizer.getCsLabel(TLS_OPTIONS_KEY))
          .isReadOnly(true)
          .build());
    }

    // Authentication type dropdown
    propertyDescriptors.add(dropdownProperty(AUTH_TYPE_KEY, getAuthChoices(dataSourceLocalizer))
        .label(dataSourceLocalizer.getCsLabel(AUTH_TYPE_KEY))
        .isRequired(getSupportedAuthTypes().size() > 1) // only required when there are multiple styles of auth to choose from
        .isImportCustomizable(true)
        .isHidden(getSupportedAuthTypes().size() == 1) // hidden when there's only one style of auth to choose from
        .refresh(RefreshPolicy.ALWAYS)
        .build());

    // OAuth fields appear only when the subclass supports OAuth and OAuth is selected. A stored
    // OAuth value on a Basic-only subclass therefore adds neither these fields nor the Basic
    // fields below.
    if (getSupportedAuthTypes().contains(AuthType.OAUTH_CLIENT_CREDENTIALS) &&
        selectedAuthType == AuthType.OAUTH_CLIENT_CREDENTIALS) {
      propertyDescriptors.add(textProperty(CLIENT_ID_KEY)
          .label(dataSourceLocalizer.getCsLabel(CLIENT_ID_KEY))
          .isRequired(true)
          .isImportCustomizable(true)
          .build());

      propertyDescriptors.add(encryptedTextProperty(CLIENT_SECRET_KEY)
          .label(dataSourceLocalizer.getCsLabel(CLIENT_SECRET_KEY))
          .isRequired(true)
          .isImportCustomizable(true)
          .build());

      // Refreshing on change lets the next getConfiguration call read this flag and show the scope
      // field.
      propertyDescriptors.add(booleanProperty(INCLUDE_SCOPE_KEY)
          .label(dataSourceLocalizer.getCsLabel(INCLUDE_SCOPE_KEY))
          .isRequired(false)
          .isImportCustomizable(true)
          .refresh(RefreshPolicy.ALWAYS)
          .build());


      // Visible only when the include-scope value read at the top of this method is true.
      propertyDescriptors.add(textProperty(SCOPE_KEY)
          .label(dataSourceLocalizer.getCsLabel(SCOPE_KEY))
          .description(dataSourceLocalizer.getDescription(SCOPE_KEY))
          .isRequired(false)
          .isImportCustomizable(true)
          .isHidden(!includeScope)
          .build());

      propertyDescriptors.add(textProperty(TOKEN_REQUEST_ENDPOINT_KEY)
          .label(dataSourceLocalizer.getCsLabel(TOKEN_REQUEST_ENDPOINT_KEY))
          .placeholder(dataSourceLocalizer.getPlaceholder(TOKEN_REQUEST_ENDPOINT_KEY))
          .description(dataSourceLocalizer.getDescription(TOKEN_REQUEST_ENDPOINT_KEY))
          .isRequired(true)
          .isImportCustomizable(true)
          .refresh(RefreshPolicy.ALWAYS)
          .build());

      propertyDescriptors.add(paragraphProperty(TOKEN_REQUEST_ADDITIONAL_PARAMETERS_KEY)
          .label(dataSourceLocalizer.getCsLabel(TOKEN_REQUEST_ADDITIONAL_PARAMETERS_KEY))
          .placeholder(dataSourceLocalizer.getPlaceholder(TOKEN_REQUEST_ADDITIONAL_PARAMETERS_KEY))
          .description(dataSourceLocalizer.getDescription(TOKEN_REQUEST_ADDITIONAL_PARAMETERS_KEY))
          .height(ParagraphHeight.MEDIUM)
          .isImportCustomizable(true)
          .build());

      // Hidden property holding the name of the property where the access token will be stored
      propertyDescriptors.add(textProperty(DATASOURCE_ACCESS_TOKEN_PROPERTY_KEY)
          .isHidden(true)
          .isImportCustomizable(true)
          .build());
    }

    // Generate the appropriate fields for the authentication type chosen
    if (selectedAuthType == AuthType.BASIC) {
      // Username
      propertyDescriptors.add(textProperty(USERNAME_KEY)
          .label(dataSourceLocalizer.getCsLabel(USERNAME_KEY))
          .isRequired(true)
          .isImportCustomizable(true)
          .build());

      // Password
      propertyDescriptors.add(encryptedTextProperty(PASSWORD_KEY)
          .label(dataSourceLocalizer.getCsLabel(PASSWORD_KEY))
          .isRequired(true)
          .isImportCustomizable(true)
          .build());
    }

    // Default or autoscale max connections, depending on execution setting
    String maxConnectionDescriptionKey = executionContext.isAutoscaleEnabled() ?
        AUTOSCALE_MAX_CONNECTIONS_KEY : MAX_CONNECTIONS_KEY;

    // Max connections
    propertyDescriptors.add(
        integerProperty(MAX_CONNECTIONS_KEY)
            .label(dataSourceLocalizer.getCsLabel(MAX_CONNECTIONS_KEY))
            .placeholder(Integer.toString(DEFAULT_MAX_CONNS))
            .description(dataSourceLocalizer.getDescription(maxConnectionDescriptionKey))
            .isImportCustomizable(true)
            .refresh(RefreshPolicy.ALWAYS)
            .build());

    // Connection properties
    propertyDescriptors.add(
        paragraphProperty(PROPERTIES_KEY)
            .label(dataSourceLocalizer.getCsLabel(PROPERTIES_KEY))
            .placeholder(dataSourceLocalizer.getPlaceholder(PROPERTIES_KEY))
            .description(dataSourceLocalizer.getDescription(PROPERTIES_KEY))
            .height(ParagraphHeight.MEDIUM)
            .isImportCustomizable(true)
            .refresh(RefreshPolicy.ALWAYS)
            .build());

    // Hands the list assembled above, in the order added, to the configuration as its fields.
    // Fields skipped above, such as username and password while OAuth is selected, are not part of
    // it.
    configuration.setProperties(propertyDescriptors.toArray(new PropertyDescriptor[0]));

    // Writes BASIC back when nothing is stored, so the dropdown and the OAuth check below see an
    // explicit value that matches the Basic fallback used above.
    if (configuration.getValue(AUTH_TYPE_KEY) == null
        || configuration.getValue(AUTH_TYPE_KEY).equals("")) {
      configuration.setValue(AUTH_TYPE_KEY, AuthType.BASIC.toString());
    }

    // store the name of the CS property that will hold the access token value
    if (AuthType.OAUTH_CLIENT_CREDENTIALS.toString().equals(configuration.getValue(AUTH_TYPE_KEY))) {
      // The stored name comes from the subclass's getAccessTokenPropertyKey. testConnection passes
      // the same key to the tester.
      configuration.setValue(DATASOURCE_ACCESS_TOKEN_PROPERTY_KEY, getAccessTokenPropertyKey());
    }

    if (includeDeprecationNotice()) {
      // Rewritten on every call, so the read-only field always shows the current localized notice
      // for dbType rather than a saved value.
      configuration.setValue(DEPRECATION_NOTICE_KEY, dataSourceLocalizer.getDeprecationNotice(dbType) + "\n ");
    }

    if (includeTLSOptionsNotice()) {
      configuration.setValue(TLS_OPTIONS_KEY, dataSourceLocalizer.getTLSOptionsNotice(dbType) + " ");
    }

    // Validation runs after the default auth type and derived values are written, and it only
    // attaches errors.
    performValidations(configuration, dataSourceLocalizer);

    return configuration;
  }

  /**
   * Each key's errors are cleared before its check, so a value fixed since the last refresh loses
   * its old message. The URL check is skipped when the value is null or empty, the other two only
   * when it is null, so a blank field gets no error here.
   */
  private void performValidations(SimpleConfiguration configuration, DataSourceLocalizer dataSourceLocalizer) {
    configuration.setErrors(CONNECTION_URL_KEY, Collections.emptyList());
    if (!isNullOrEmpty((String) configuration.getValue(CONNECTION_URL_KEY))) {
      validateUrl(configuration, dataSourceLocalizer);
    }

    // An empty max connections value arrives as null, so it skips the check and keeps the
    // placeholder default.
    configuration.setErrors(MAX_CONNECTIONS_KEY, Collections.emptyList());
    if (configuration.getValue(MAX_CONNECTIONS_KEY) != null) {
      validateMaxConns(configuration, dataSourceLocalizer);
    }

    configuration.setErrors(PROPERTIES_KEY, Collections.emptyList());
    if (configuration.getValue(PROPERTIES_KEY) != null) {
      validateProperties(configuration, dataSourceLocalizer);
    }
  }

  private void validateUrl(SimpleConfiguration configuration, DataSourceLocalizer dataSourceLocalizer) {
    String url = (String) configuration.getValue(CONNECTION_URL_KEY);
    if (!isUrlValid(url)) {
      String error = dataSourceLocalizer.getJdbcUrlValidationErrorTemplate(dbType);
      configuration.setErrors(CONNECTION_URL_KEY, Collections.singletonList(error));
    }
  }

  private void validateMaxConns(SimpleConfiguration configuration, DataSourceLocalizer dataSourceLocalizer) {
    // The cast assumes the integer field yields an Integer. Zero and negatives get the error: 0
    // fails, 1 passes.
    int maxConnections = (int) configuration.getValue(MAX_CONNECTIONS_KEY);
    if (maxConnections <= 0) {
      String error = dataSourceLocalizer.getConnectionPropertyValidationError(MAX_CONNECTIONS_KEY);
      configuration.setErrors(MAX_CONNECTIONS_KEY, Collections.singletonList(error));
    }
  }

  private void validateProperties(SimpleConfiguration configuration, DataSourceLocalizer dataSourceLocalizer) {
    String props = (String) configuration.getValue(PROPERTIES_KEY);
    if (!isPropsValid((props))) {
      String error = dataSourceLocalizer.getConnectionPropertyValidationError(PROPERTIES_KEY);
      configuration.setErrors(PROPERTIES_KEY, Collections.singletonList(error));
    }
  }

  /**
   * Resolves the auth type the same way getConfiguration does, then calls the tester overload that
   * matches it. Anything but OAuth, including a missing value, is tested with username and
   * password.
   */
  @Override
  public TestConnectionResult testConnection(SimpleConfiguration configuration, ExecutionContext executionContext) {
    DataSourceConnectionTester dataSourceConnectionTester = executionContext.getDataSourceConnectionTester();
    final DataSourceLocalizer dataSourceLocalizer = new DataSourceLocalizer(executionContext.getDesignerLocale());
    AuthType selectedAuthType = AuthType.BASIC;
    try {
      selectedAuthType = AuthType.valueOf((String) configuration.getValue(AUTH_TYPE_KEY));
    } catch (Exception ignored) {
      // A missing or unknown auth type falls back to Basic auth
    }
    String errorString;
    String connectionUrl = (String) configuration.getValue(CONNECTION_URL_KEY);
    String properties = (String) configuration.getValue(PROPERTIES_KEY);
    // Taken from the URL so a subclass can report a driver-specific name, as the MySQL one does
    // for MariaDB URLs.
    final String dbDisplayName = getDbDisplayNameForTestConn((connectionUrl));

    if (selectedAuthType == AuthType.OAUTH_CLIENT_CREDENTIALS) {
      OAuthConfigurationData oAuthConfigurationData = getOauthConfigurationData(configuration);
      // Unlike the form builder, this reads a null flag as false without relying on a caught
      // exception.
      boolean includeScope = getIncludeScope(configuration);
      String tokenRequestAdditionalParams = (String) configuration.getValue(TOKEN_REQUEST_ADDITIONAL_PARAMETERS_KEY);
      errorString = dataSourceConnectionTester.testConnection(connectionUrl, dbDisplayName,
          properties, oAuthConfigurationData, getAccessTokenPropertyKey(),
          includeScope, tokenRequestAdditionalParams);
    } else {
      String username = (String) configuration.getValue(USERNAME_KEY);
      String password = (String) configuration.getValue(PASSWORD_KEY);
      // The Basic path passes username and password as stored, together with the URL, display name
      // and properties string.
      errorString = dataSourceConnectionTester.testConnection(connectionUrl, username, password, dbDisplayName, properties);
    }

    // The tester reports success as null or an empty string; any other text is treated as an
    // error.
    if (isNullOrEmpty(errorString)) {
      return TestConnectionResult.success();
    }
    // The raw text is classified into an error type, and the message returned comes from the
    // localizer for that type.
    DataSourceLocalizer.DataSourceErrorType errorType = dataSourceLocalizer.convertErrorStringToDataSourceErrorType(errorString);
    return TestConnectionResult.error(dataSourceLocalizer.getTestConnectionError(errorType));
  }

  /**
   * Full-string match against dbType's regex. Subclasses widen it by OR-ing extra patterns with
   * this result. A null URL would throw, which performValidations avoids by skipping empty values.
   */
  protected boolean isUrlValid(String url) {
    return url.matches(dbType.getUrlValidationRegex());
  }

  /**
   * Full-string match. 'ssl=true; user=a' passes: a pair with its semicolon and space, then a
   * final pair. 'a=1;' also passes. 'a=1;;b=2' fails because every pair needs at least one
   * non-semicolon character on each side of '='.
   */
  protected boolean isPropsValid(String props) {
    return props.matches(PROPS_REGEX);
  }

  /**
   * The base name comes from dbType; it is overridden when one template accepts URLs for several
   * drivers.
   */
  protected String getDbDisplayNameForTestConn(String url) {
    return dbType.getDisplayName();
  }

  /**
   * Off by default; a subclass returning true gets the read-only notice field and its text in
   * getConfiguration.
   */
  protected boolean includeDeprecationNotice() {
    return false;
  }

  /**
   * @return whether to include the TLS options notice in this database's connected system configuration.
   */
  protected boolean includeTLSOptionsNotice() {
    return false;
  }

  private boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * The default of Basic only hides the auth dropdown and makes it optional. A subclass listing
   * more than one type shows the dropdown as required, and adding OAUTH_CLIENT_CREDENTIALS enables
   * the OAuth fields.
   */
  protected List<AuthType> getSupportedAuthTypes() {
    return Collections.singletonList(AuthType.BASIC);
  }

  /**
   * Read only when OAuth is selected: once to fill the hidden property and once to pass to the
   * tester.
   */
  protected String getAccessTokenPropertyKey() {
    return "";
  }

  /**
   * One choice per supported type, labelled by the localizer. The stored value is the enum name so
   * valueOf can read it back.
   */
  private List<Choice> getAuthChoices(DataSourceLocalizer dataSourceLocalizer) {
    return getSupportedAuthTypes().stream()
        .map(authType ->
            Choice.builder()
                .name(dataSourceLocalizer.getAuthTypeName(authType))
                .value(authType.toString())
                .build()
        )
        .collect(Collectors.toList());
  }

  /**
   * Collects the OAuth fields from the form. The scope is included even when the include-scope
   * flag is off; the flag reaches the tester separately.
   */
  private OAuthConfigurationData getOauthConfigurationData(SimpleConfiguration configuration) {
    return OAuthConfigurationData.builder()
        .tokenUrl((String) configuration.getValue(TOKEN_REQUEST_ENDPOINT_KEY))
        .clientId((String) configuration.getValue(CLIENT_ID_KEY))
        .clientSecret((String) configuration.getValue(CLIENT_SECRET_KEY))
        .scope((String) configuration.getValue(SCOPE_KEY))
        .build();
  }

  private boolean getIncludeScope(SimpleConfiguration configuration) {
    Boolean nullableIncludeScope = (Boolean) configuration.getValue(INCLUDE_SCOPE_KEY);
    // A null value counts as false, so an untouched checkbox means no scope is sent.
    return nullableIncludeScope != null && nullableIncludeScope;
  }
}
