/*
 * Builds a connected-system template for JDBC databases whose configuration form depends on the
 * chosen authentication type and on which plugin drivers are installed. getConfiguration rebuilds
 * the whole property list on every call from the current values, fills in defaults for the auth
 * type, driver and isolation level, and then runs per-field validations that replace each field's
 * errors. testConnection first checks the required keys for the selected auth type, then gets a
 * test data source, opens one connection and closes it, and turns each kind of failure into an
 * error result. The two plugin driver services are looked up lazily from the application context
 * and cached in instance fields.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphHeight;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.connectedsystems.AuthType;
import com.torneno.connectedsystems.templateframework.shared.TemplateFeatureToggle;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.plugins.jdbcdriver.PluginDriverDataSourceService;
import com.torneno.plugins.jdbcdriver.PluginDriverException;
import com.torneno.plugins.jdbcdriver.PluginDriverInformationService;
import com.torneno.rdbms.datasource.TokenNotFoundDataSourceException;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the id jdbc and gated by a feature toggle that is on by default.
 */
@TemplateId(name = "jdbc")
@TemplateFeatureToggle(
    value = "jdbcConnectedSystem.enabled",
    defaultToggleValue = true)
public class JdbcConnectedSystemTemplate extends SimpleTestableConnectedSystemTemplate {

  /**
   * Keys that testConnection requires to be non-empty when the auth type is BASIC; each missing
   * key adds one localized message.
   */
  private static final String[] BASIC_AUTH_REQUIRED_FIELD_KEYS = {
    "driverPluginKey",
    "connectionUrl",
    "authType",
    "username",
    "password",
    "transactionIsolationLevelKey"
  };

  /**
   * Keys required for any auth type other than BASIC; scope and tokenRequestAdditionalParameters
   * are optional, so they are not listed.
   */
  private static final String[] OAUTH_REQUIRED_FIELD_KEYS = {
    "driverPluginKey",
    "connectionUrl",
    "authType",
    "clientId",
    "clientSecret",
    "tokenUrl",
    "dsOAuthTokenProperty",
    "transactionIsolationLevelKey"
  };

  /**
   * String.matches must match the whole value, so this needs "jdbc:" followed by at least one
   * character; because "." does not match line terminators, a URL containing a newline fails.
   */
  private static final String CONNECTION_URL_REGEX = "^jdbc:.+";
  private static final String CONNECTION_VALIDATION_ERROR_KEY = "connectionValidation";
  /**
   * Localizer key for the error returned when the data source reports that no OAuth token was
   * found.
   */
  public static final String OAUTH_CONFIGURATION_ERROR_KEY = "invalidOauthConfiguration";
  private static final Logger LOG = LoggerFactory.getLogger(JdbcConnectedSystemTemplate.class);

  /**
   * Each choice stores the numeric java.sql.Connection isolation constant as text, so the saved
   * value is a number such as that of TRANSACTION_READ_COMMITTED, not the constant's name.
   */
  private static final List<Choice> CONNECTION_OPTIONS = Choice.listOfChoices(
      Arrays.asList(
          ImmutableMap.of("name", "TRANSACTION_READ_COMMITTED", "value", String.valueOf(Connection.TRANSACTION_READ_COMMITTED)),
          ImmutableMap.of("name", "TRANSACTION_READ_UNCOMMITTED", "value", String.valueOf(Connection.TRANSACTION_READ_UNCOMMITTED)),
          ImmutableMap.of("name", "TRANSACTION_REPEATABLE_READ", "value", String.valueOf(Connection.TRANSACTION_REPEATABLE_READ)),
          ImmutableMap.of("name", "TRANSACTION_SERIALIZABLE", "value", String.valueOf(Connection.TRANSACTION_SERIALIZABLE))
      )
  );
  /**
   * Written into transactionIsolationLevelKey when that field is empty at the end of
   * getConfiguration.
   */
  private static final String DEFAULT_TRANSACTION_LEVEL = String.valueOf(Connection.TRANSACTION_READ_COMMITTED);

  /**
   * Both services start null and are filled on first use by their getters; only the information
   * service can also be injected through a setter.
   */
  private PluginDriverInformationService pluginDriverInformationService;
  private PluginDriverDataSourceService pluginDriverDataSourceService;
  /**
   * When non-null, the driver dropdown is hidden and not required, and this key overwrites
   * driverPluginKey on every getConfiguration call.
   */
  private final String pluginDriverKey;

  public JdbcConnectedSystemTemplate(final String pluginDriverKey) {
    this.pluginDriverKey = pluginDriverKey;
  }

  /**
   * Without a fixed key the user must pick a driver from the installed plugins.
   */
  public JdbcConnectedSystemTemplate() {
    this(null);
  }

  @Override
  public SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {
    final PluginDriverInformationService pluginDriverInformationService = getPluginDriverInformationService();
    final JdbcLocalizer localizer = new JdbcLocalizer(executionContext.getDesignerLocale());
    final List<PropertyDescriptor<?>> propertyDescriptors = new ArrayList<>();
    final Set<String> pluginDriverKeys = pluginDriverInformationService.getAllPluginDriverKeys();
    final boolean readOnly = isSelectedPluginDriverValidOrNull(configuration, pluginDriverKeys) && pluginDriverKeys.size() <= 1;
    AuthType selectedAuthType = AuthType.BASIC;
    boolean includeScope = false;
    // Any failure keeps the BASIC default: a null value makes valueOf throw, an unknown name
    // throws IllegalArgumentException, and a non-String value throws ClassCastException.
    try {
      selectedAuthType = AuthType.valueOf((String) configuration.getValue("authType"));
    } catch (Exception ignore) {
    }
    try {
      // Unboxing a null value throws, so includeScope stays false until the checkbox has a value.
      includeScope = (boolean) configuration.getValue("includeScope");
    } catch (Exception ignore) {}

    // An auth type that is neither of these adds neither the BASIC nor the OAuth field group
    // below.
    final boolean isOAuth = selectedAuthType == AuthType.OAUTH_CLIENT_CREDENTIALS;
    final boolean isBasicAuth = selectedAuthType == AuthType.BASIC;


    // The display names come from JdbcUtils while the stored values are the raw driver keys.
    propertyDescriptors.add(
        dropdownProperty("driverPluginKey", makeDriverPluginKeyChoices(pluginDriverKeys))
            .label(localizer.getPropertyLabel("driverPluginKey"))
            .placeholder(localizer.getPropertyPlaceholder("driverPluginKey"))
            .isReadOnly(readOnly)
            .isRequired(pluginDriverKey == null)
            .isHidden(pluginDriverKey != null)
            .refresh(RefreshPolicy.NEVER)
            .isImportCustomizable(false)
            .build()
    );

    propertyDescriptors.add(
        ParagraphPropertyDescriptor.builder()
            .key("connectionUrl")
            .label(localizer.getPropertyLabel("connectionUrl"))
            .isRequired(true)
            .refresh(RefreshPolicy.ALWAYS)
            .isImportCustomizable(true)
            .height(ParagraphHeight.SHORT)
            .build()
    );

    propertyDescriptors.add(
        dropdownProperty("authType", getAuthChoices(localizer))
            .label(localizer.getPropertyLabel("authType"))
            .isRequired(true)
            .isImportCustomizable(true)
            .refresh(RefreshPolicy.ALWAYS)
            .build()
    );

    // Username and password are only part of the form for BASIC; switching the auth type drops
    // them from the property list on the next call.
    if(isBasicAuth) {
      propertyDescriptors.add(
          textProperty("username")
              .label(localizer.getPropertyLabel("username"))
              .isRequired(true)
              .refresh(RefreshPolicy.NEVER)
              .isImportCustomizable(true)
              .build()
      );

      propertyDescriptors.add(
          encryptedTextProperty("password")
              .label(localizer.getPropertyLabel("password"))
              .isRequired(true)
              .refresh(RefreshPolicy.NEVER)
              .isImportCustomizable(true)
              .build()
      );
    }

    // The OAuth group covers client credentials, the token endpoint, optional scope and extra
    // token parameters, and the driver property that receives the token.
    if(isOAuth) {
      propertyDescriptors.add(
          textProperty("clientId")
              .label(localizer.getPropertyLabel("clientId"))
              .isRequired(true)
              .isImportCustomizable(true)
              .build());

      propertyDescriptors.add(
          encryptedTextProperty("clientSecret")
              .label(localizer.getPropertyLabel("clientSecret"))
              .isRequired(true)
              .isImportCustomizable(true)
              .build());

      propertyDescriptors.add(
          booleanProperty("includeScope")
          .label(localizer.getPropertyLabel("includeScope"))
          .isRequired(false)
          .isImportCustomizable(true)
          .refresh(RefreshPolicy.ALWAYS)
          .build()
      );

      // Visibility follows the includeScope value read at the top of this method, so the field
      // appears or disappears on the next rebuild.
      propertyDescriptors.add(
          textProperty("scope")
              .label(localizer.getPropertyLabel("scope"))
              .description(localizer.getPropertyDescription("scope"))
              .isRequired(false)
              .isImportCustomizable(true)
              .isHidden(!includeScope)
              .build()
      );

      propertyDescriptors.add(
          textProperty("tokenUrl")
              .label(localizer.getPropertyLabel("tokenUrl"))
              .description(localizer.getPropertyDescription("tokenUrl"))
              .placeholder(localizer.getPropertyPlaceholder("tokenUrl"))
              .isRequired(true)
              .isImportCustomizable(true)
              .refresh(RefreshPolicy.ALWAYS)
              .build());

      propertyDescriptors.add(
          paragraphProperty("tokenRequestAdditionalParameters")
              .label(localizer.getPropertyLabel("tokenRequestAdditionalParameters"))
              .description(localizer.getPropertyDescription("tokenRequestAdditionalParameters"))
              .placeholder(localizer.getPropertyPlaceholder("tokenRequestAdditionalParameters"))
              .height(ParagraphHeight.MEDIUM)
              .isImportCustomizable(true)
              .build()
      );

      propertyDescriptors.add(
          textProperty("dsOAuthTokenProperty")
              .label(localizer.getPropertyLabel("dsOAuthTokenProperty"))
              .instructionText(localizer.getPropertyInstructions("dsOAuthTokenProperty"))
              .isRequired(true)
              .isImportCustomizable(true)
              .refresh(RefreshPolicy.ALWAYS)
              .build()
      );
    }

    propertyDescriptors.add(buildMaxConnectionProperty(localizer, executionContext));

    // Hidden, unlabeled field kept in the property list so its stored value remains part of the
    // configuration.
    propertyDescriptors.add(textProperty("designObjUuid").isHidden(true).build());

    propertyDescriptors.add(
        dropdownProperty("transactionIsolationLevelKey", CONNECTION_OPTIONS)
            .label(localizer.getPropertyLabel("transactionIsolationLevelKey"))
            .isReadOnly(false)
            .isRequired(true)
            .refresh(RefreshPolicy.NEVER)
            .isImportCustomizable(true)
            .description(localizer.getPropertyDescription("transactionIsolationLevelKey"))
            .build());

    // The descriptors are installed before the setValue and setErrors calls below, so the defaults
    // and errors that follow are written against the fields just defined.
    configuration.setProperties(propertyDescriptors.toArray(new PropertyDescriptor[0]));

    // This matches the BASIC fallback used above, so the form that was built and the stored value
    // agree when no auth type has been saved yet.
    if(Strings.isNullOrEmpty((String) configuration.getValue("authType"))) {
      configuration.setValue("authType", AuthType.BASIC.toString());
    }

    // A fixed key always wins. Otherwise the only installed driver is filled in, but only if the
    // stored key is empty or already valid; with keys {a} and a saved key "b", the value stays
    // "b".
    if (pluginDriverKey != null) {
      configuration.setValue("driverPluginKey", pluginDriverKey);
    } else if (isSelectedPluginDriverValidOrNull(configuration, pluginDriverKeys) && pluginDriverKeys.size() == 1) {
      configuration.setValue("driverPluginKey", pluginDriverKeys.iterator().next());
    }

    // Runs after the defaults are written, so the validators see the auto-selected values.
    performValidations(configuration, localizer, pluginDriverKeys);

    // Applied after validation, and none of the validators looks at this field.
    if (Strings.isNullOrEmpty((String) configuration.getValue("transactionIsolationLevelKey"))) {
      configuration.setValue("transactionIsolationLevelKey", DEFAULT_TRANSACTION_LEVEL);
    }

    return configuration;
  }

  /**
   * The description key depends on whether autoscaling is enabled; the 20 is only a placeholder
   * hint and is never stored as a value.
   */
  private IntegerPropertyDescriptor buildMaxConnectionProperty(JdbcLocalizer localizer, ExecutionContext executionContext) {
    String maxConnectionInstructionKey = executionContext.isAutoscaleEnabled() ? "autoscaleMaxConnections" : "maxConnections";
    return integerProperty("maxConnections")
            .label(localizer.getPropertyLabel("maxConnections"))
            .placeholder(Integer.toString(20))
            .description(localizer.getPropertyDescription(maxConnectionInstructionKey))
            .isRequired(false)
            .refresh(RefreshPolicy.ALWAYS)
            .isImportCustomizable(true)
            .build();
  }

  @Override
  protected TestConnectionResult testConnection(final SimpleConfiguration configuration, final ExecutionContext executionContext) {
    final JdbcLocalizer localizer = new JdbcLocalizer(executionContext.getDesignerLocale());

    final List<String> missingInputsMessages = getMissingInputsErrorMessages(localizer, configuration);

    if (!missingInputsMessages.isEmpty()) {
      return TestConnectionResult.error(missingInputsMessages);
    }

    final PluginDriverDataSourceService pluginDriverDataSourceService = getPluginDriverDataSourceService();
    DataSource dataSource = null;
    TestConnectionResult result;

    try {
      dataSource = pluginDriverDataSourceService.getTestDataSource(configuration);
      try (final Connection ignored = dataSource.getConnection()) {
        result = TestConnectionResult.success();
      }

    } catch (TokenNotFoundDataSourceException e) {
      return TestConnectionResult.error(localizer.getErrorMessage(OAUTH_CONFIGURATION_ERROR_KEY));
    } catch (PluginDriverException e) {
      return TestConnectionResult.error(localizer.getErrorMessage(e.getLocalizerKey(), e.getParameters()));
    } catch (SQLException e) {
      return TestConnectionResult.error(e.getMessage());
    } catch (Exception e) {
      return TestConnectionResult.error(localizer.getErrorMessage(CONNECTION_VALIDATION_ERROR_KEY));
    } finally {
      if (dataSource instanceof AutoCloseable) {
        try {
          ((AutoCloseable)dataSource).close();
        } catch (Exception e) {
          LOG.error("Error closing data source", e);
        }
      }
    }
    return result;
  }

  private List<String> getMissingInputsErrorMessages(JdbcLocalizer localizer, SimpleConfiguration configuration) {
    List<String> localizedErrorMessages = new ArrayList<>();
    AuthType selectedAuthType = AuthType.valueOf((String) configuration.getValue("authType"));
    // Every auth type other than BASIC is checked against the OAuth key list.
    String[] requiredFieldKeys = selectedAuthType == AuthType.BASIC ? BASIC_AUTH_REQUIRED_FIELD_KEYS : OAUTH_REQUIRED_FIELD_KEYS;
    for (String key : requiredFieldKeys) {
      // Each value is cast to String, so an empty string counts as missing just like null.
      if (Strings.isNullOrEmpty((String) configuration.getValue(key))) {
        localizedErrorMessages.add(localizer.getMissingInputMessage(key));
      }
    }

    return localizedErrorMessages;
  }

  /**
   * The application-context lookup happens only while the field is null, so a service passed to
   * the setter takes precedence and is never replaced.
   */
  private PluginDriverInformationService getPluginDriverInformationService() {
    if (pluginDriverInformationService == null) {
      pluginDriverInformationService = ApplicationContextHolder.getBean(PluginDriverInformationService.class);
    }
    return pluginDriverInformationService;
  }

  private PluginDriverDataSourceService getPluginDriverDataSourceService() {
    if (pluginDriverDataSourceService == null) {
      pluginDriverDataSourceService = ApplicationContextHolder.getBean(PluginDriverDataSourceService.class);
    }
    return pluginDriverDataSourceService;
  }

  public void setPluginDriverInformationService(PluginDriverInformationService pluginDriverInformationService) {
    this.pluginDriverInformationService = pluginDriverInformationService;
  }

  /**
   * Each choice shows a user-friendly name but stores the raw key, which is what
   * isSelectedPluginDriverValidOrNull compares against.
   */
  private List<Choice> makeDriverPluginKeyChoices(final Collection<String> driverKeys) {
    return driverKeys.stream()
        .map(driverKey -> Choice.builder().name(JdbcUtils.getUserFriendlyDriverKey(driverKey)).value(driverKey).build())
        .collect(Collectors.toList());
  }

  /**
   * Each validator first clears its own field's errors, so a message from an earlier call
   * disappears once the input is corrected.
   */
  private void performValidations(final SimpleConfiguration configuration, JdbcLocalizer localizer, final Set<String> pluginDriverKeys) {
    validateDriverPlugin(configuration, localizer, pluginDriverKeys);
    validateUrl(configuration, localizer);
    validateMaxConns(configuration, localizer);
  }

  /**
   * Flags only the case where no drivers are installed at all; a stored key that is missing from
   * the set is not reported here.
   */
  private void validateDriverPlugin(SimpleConfiguration configuration, JdbcLocalizer localizer, Set<String> pluginDriverKeys) {
    configuration.setErrors("driverPluginKey", Collections.emptyList());
    if (pluginDriverKeys.isEmpty()) {
      final String error = localizer.getValidationError("driverPluginKey");
      configuration.setErrors("driverPluginKey", Collections.singletonList(error));
    }
  }

  /**
   * An empty URL is not flagged here; that case is left to the isRequired flag and to the
   * missing-input check in testConnection.
   */
  private void validateUrl(SimpleConfiguration configuration, JdbcLocalizer localizer) {
    configuration.setErrors("connectionUrl", Collections.emptyList());
    String url = (String) configuration.getValue("connectionUrl");

    if (!Strings.isNullOrEmpty(url) && !url.matches(JdbcConnectedSystemTemplate.CONNECTION_URL_REGEX)) {
      String error = localizer.getValidationError("connectionUrl");
      configuration.setErrors("connectionUrl", Collections.singletonList(error));
    }
  }

  private void validateMaxConns(SimpleConfiguration configuration, JdbcLocalizer localizer) {
    configuration.setErrors("maxConnections", Collections.emptyList());
    // The value is cast to Integer; null is allowed, and zero or a negative number produces the
    // validation error.
    Integer maxConnections = (Integer) configuration.getValue("maxConnections");
    if (maxConnections != null && maxConnections <= 0) {
      String error = localizer.getValidationError("maxConnections");
      configuration.setErrors("maxConnections", Collections.singletonList(error));
    }
  }

  /**
   * Returns true when no driver is stored; a NullPointerException from reading the value is
   * treated the same way. For example, with keys {a, b}, "a" gives true and "c" gives false.
   */
  private boolean isSelectedPluginDriverValidOrNull(SimpleConfiguration configuration, Set<String> pluginDriverKeys) {
    final String setPlugin;
    try {
      setPlugin = (String) configuration.getValue("driverPluginKey");
    } catch (NullPointerException e) {
      return true;
    }
    if (setPlugin == null || "".equals(setPlugin)) {
      return true;
    }
    return pluginDriverKeys.contains(setPlugin);
  }

  public String getPluginDriverKey() {
    return pluginDriverKey;
  }

  /**
   * Builds one choice for each AuthType constant, storing the constant's name, which is exactly
   * the form that AuthType.valueOf parses in getConfiguration and in
   * getMissingInputsErrorMessages.
   */
  private List<Choice> getAuthChoices(JdbcLocalizer localizer) {
    return Arrays.stream(AuthType.values())
        .map(authType -> Choice.builder().name(localizer.getAuthTypeName(authType)).value(authType.toString()).build())
        .collect(Collectors.toList());
  }
}
