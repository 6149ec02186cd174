/*
 * Builds the designer form for a SQL integration and runs its statements against the connected
 * system's data source. getConfiguration runs on each form refresh. It parses the statements to
 * find their placeholders, declares one parameter field per placeholder, attaches statement and
 * timeout errors, and fills in defaults. execute checks the timeout, then the parameters, then the
 * statements, and records each step in a phase tracker so a failure's title names the step that
 * failed. It then passes the statements to the executor and wraps each statement's result under
 * one response key. Shared services are fetched from the application context on first use and kept
 * in fields, and test setters can replace them first.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TalsatraValuePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions.InvalidCharacterException;
import com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions.InvalidPlaceholderException;
import com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions.InvalidTimeoutException;
import com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions.UnspecifiedParametersException;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.plugins.jdbcdriver.PluginDriverDataSourceService;
import com.torneno.plugins.jdbcdriver.PluginDriverException;
import com.torneno.plugins.jdbcdriver.SqlIntegrationConfiguration;
import com.torneno.rdbms.ResultSetProcessingException;
import com.torneno.rdbms.datasource.TokenNotFoundDataSourceException;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

public abstract class SqlIntegrationTemplate extends SimpleIntegrationTemplate {

  /**
   * The success response holds a list with one result map per executed statement under this key.
   */
  public static final String SQL_STATEMENTS_RESULTS_KEY = "sqlStatements";
  /**
   * Used when timeoutKey is unset. It is also the timeout field's placeholder, so the form shows
   * the value that will actually apply.
   */
  private static final int DEFAULT_SQL_TIMEOUT_SECONDS = 30;
  /**
   * Applied in two places: as the form default in getConfiguration and as the fallback in
   * getAutoCommit when the stored value is null.
   */
  public static final boolean DEFAULT_AUTO_COMMIT = false;

  /**
   * These three fields start null and are filled by their getters from the application context on
   * first use, unless a test setter has already filled them.
   */
  private PluginDriverDataSourceService pluginDriverDataSourceService;
  private SqlIntegrationConfiguration sqlIntegrationConfiguration;
  private SqlIntegrationExecutor sqlIntegrationExecutor;

  @Override
  protected SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {

    // The form uses the designer's locale, while execute uses the execution locale.
    JdbcLocalizer localizer = new JdbcLocalizer(executionContext.getDesignerLocale());

    // Parsed without parameter values because only placeholder names and statement syntax are
    // needed to build the form.
    SqlIntegrationStatements integrationStatements = SqlIntegrationStatements.from(
        integrationConfiguration);
    // Each placeholder found in the statements becomes a required field under paramKey. For
    // example, the write placeholder text yields fields parameterOne and parameterTwo.
    configureTemplateFields(integrationConfiguration, integrationStatements.getAllValidPlaceholders(), localizer);

    // update sqlStatement property descriptor errors if any
    Map<PropertyPath, List<String>> sqlStatementValidationErrors = integrationStatements.computeValidationErrors(localizer);
    // Errors are keyed by property path, so each statement in the list can carry its own messages.
    sqlStatementValidationErrors.forEach(
        (propertyPath, errors) -> integrationConfiguration.setErrors(propertyPath, errors));

    List<String> timeoutValidationErrors = computeValidationErrorsForTimeout(integrationConfiguration, localizer);
    // An empty list is passed when the timeout is valid, so the property is given no messages.
    integrationConfiguration.setErrors("timeoutKey", timeoutValidationErrors);

    // If there is no statement yet, one default paragraph state is added to the list read here, so
    // the form starts with a single empty statement box.
    List<PropertyState> sqlStatementPropertyStates = integrationConfiguration.getValue("sqlStatementKey");
    if (sqlStatementPropertyStates.isEmpty()) {
      StateGenerator stateGenerator = new StateGenerator();
      PropertyState state = stateGenerator.generateDefaultState(TypeReference.from(SystemType.PARAGRAPH));
      sqlStatementPropertyStates.add(state);
    }

    // The localized warning depends on the subclass's integration type key, and a newline and
    // space are appended to it.
    integrationConfiguration.setValue("warningKey",
                                      localizer.getIntegrationTypeWarning(getIntegrationTypeKey()) + "\n ");

    // Only a missing value is replaced, so a user's explicit true or false is kept across
    // refreshes.
    if (integrationConfiguration.getValue("autoCommitKey") == null) {
      integrationConfiguration.setValue("autoCommitKey", DEFAULT_AUTO_COMMIT);
    }

    return integrationConfiguration;
  }

  /**
   * Selects which integration-type warning the read-only warning field shows.
   */
  abstract String getIntegrationTypeKey();

  /**
   * Example text shown in the empty statement list.
   */
  abstract String getSqlStatementsPlaceholder();

  private void configureTemplateFields(SimpleConfiguration integrationConfiguration,
                                         Set<String> validPlaceholders,
                                         JdbcLocalizer localizer) {

    // Builds one required Variant property per placeholder, keyed and labelled by the placeholder
    // name. If there are no placeholders, the type has no properties.
    LocalTypeDescriptor paramLocalType = localType("paramLocalType").properties(
        validPlaceholders.stream().map(placeholder ->
                                           TalsatraValuePropertyDescriptor.builder()
                                               .key(placeholder)
                                               .qualifiedTypeName("{http://www.talsatra.com/ae/types/2009}Variant")
                                               .label(placeholder)
                                               .isRequired(true)
                                               .build())
            .toArray(PropertyDescriptor[]::new)
    ).build();

    // The whole descriptor set is declared again on every refresh, and the keys must match those
    // read elsewhere in this class. Statements and timeout use RefreshPolicy.ALWAYS, so editing
    // them reruns getConfiguration, which re-derives the parameter fields and errors.
    integrationConfiguration.setProperties(new PropertyDescriptor[]{
        textProperty("warningKey")
            .isReadOnly(true)
            .isExpressionable(false)
            .label(localizer.getPropertyLabel("warningKey"))
            .build(),
        listTypeProperty("sqlStatementKey")
            .itemType(SystemType.PARAGRAPH)
            .label(localizer.getPropertyLabel("sqlStatementKey"))
            .placeholder(getSqlStatementsPlaceholder())
            .isExpressionable(false)
            .refresh(RefreshPolicy.ALWAYS)
            .displayHint(DisplayHint.NORMAL)
            .isRequired(true)
            .build(),
        localTypeProperty(paramLocalType, "paramKey")
            .isExpressionable(true)
            .label(localizer.getPropertyLabel("paramKey"))
            .description(localizer.getPropertyDescription("paramKey"))
            .isRequired(true)
            .build(),
        integerProperty("timeoutKey")
            .label(localizer.getPropertyLabel("timeoutKey"))
            .placeholder(Integer.toString(DEFAULT_SQL_TIMEOUT_SECONDS))
            .instructionText(localizer.getPropertyInstructions("timeoutKey"))
            .isRequired(false)
            .refresh(RefreshPolicy.ALWAYS)
            .isExpressionable(false)
            .build(),
        booleanProperty("autoCommitKey")
            .label(localizer.getPropertyLabel("autoCommitKey"))
            .instructionText(localizer.getPropertyInstructions("autoCommitKey"))
            .displayMode(BooleanDisplayMode.RADIO_BUTTON)
            .build()
    });
  }

  /**
   * Turns an invalid timeout into a single localized message that quotes the configured maximum. A
   * valid timeout yields an empty list, so no exception reaches the form.
   */
  private List<String> computeValidationErrorsForTimeout(SimpleConfiguration integrationConfiguration, JdbcLocalizer localizer) {
    try {
      validateAndGetTimeout(integrationConfiguration);
      return Collections.emptyList();
    } catch (InvalidTimeoutException e) {
      String error = localizer.getValidationError("timeoutKey", e.getMaxTimeout());
      return Collections.singletonList(error);
    }
  }

  /**
   * An unset timeout becomes 30 seconds. Anything outside 1 to the maximum throws. For example,
   * with a maximum of 300, the values 0 and 301 throw and 300 is returned.
   */
  private int validateAndGetTimeout(SimpleConfiguration integrationConfiguration) throws InvalidTimeoutException {
    Integer timeout = integrationConfiguration.getValue("timeoutKey") == null ?
                      DEFAULT_SQL_TIMEOUT_SECONDS : integrationConfiguration.getValue("timeoutKey");

    // The upper bound comes from the shared SqlIntegrationConfiguration bean rather than a
    // constant.
    int maxTimeout = getSqlIntegrationConfiguration().getMaxTimeout();
    if (timeout != null && (timeout < 1 || timeout > maxTimeout)) {
      throw new InvalidTimeoutException(maxTimeout);
    }
    return Objects.requireNonNull(timeout);
  }

  @Override
  protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
                                        SimpleConfiguration connectedSystemConfiguration,
                                        ExecutionContext executionContext) {

    // The tracker holds the current phase, the statement number and the phase parameters. The
    // error title is built from these, and the tracker is also handed to the executor.
    SqlIntegrationPhaseTracker phaseTracker = new SqlIntegrationPhaseTracker();
    // Execution messages use the execution locale, not the designer locale.
    JdbcLocalizer localizer = new JdbcLocalizer(executionContext.getExecutionLocale());

    PluginDriverDataSourceService pluginDriverDataSourceService = getPluginDriverDataSourceService();
    SqlIntegrationExecutor executor = getSqlIntegrationExecutor();

    // The row limit goes to the executor and to each result map, where the truncation warning
    // quotes it.
    int resultSetRowLimit = getSqlIntegrationConfiguration().getMaxRows();
    boolean autoCommit = getAutoCommit(integrationConfiguration);
    // Starts as an empty diagnostic so that failures before statement validation still return a
    // diagnostic.
    IntegrationDesignerDiagnostic designerDiagnostic = IntegrationDesignerDiagnostic.builder()
        .build();

    try {
      // The phase is set before each step so that an exception thrown in that step is reported
      // with that phase's title.
      phaseTracker.setCurrentPhase(SqlIntegrationPhase.TIMEOUT_VALIDATION);
      int timeout = validateAndGetTimeout(integrationConfiguration);

      phaseTracker.setCurrentPhase(SqlIntegrationPhase.PARAMETER_VALIDATION);
      SqlIntegrationParameters parameters = SqlIntegrationParameters.from(integrationConfiguration);

      phaseTracker.setCurrentPhase(SqlIntegrationPhase.STATEMENT_VALIDATION);
      // Parsed again, this time with the parameter values, so unresolved placeholders and invalid
      // characters can be detected.
      SqlIntegrationStatements integrationStatements = SqlIntegrationStatements.from(
          integrationConfiguration, parameters.getObjectMap());

      // Any placeholder without a usable parameter stops execution before a connection is
      // requested, and the placeholders are listed in the error.
      if (!integrationStatements.getAllInvalidPlaceholders().isEmpty()) {
        throw new InvalidPlaceholderException(integrationStatements.getAllInvalidPlaceholders());
      }

      if (integrationStatements.hasInvalidCharacters()) {
        throw new InvalidCharacterException();
      }

      // Built only after validation passes, so earlier failures carry the empty diagnostic.
      designerDiagnostic = SqlIntegrationDiagnostics.makeIntegrationDesignerDiagnostic(integrationStatements,
                                                                                       parameters, localizer);

      phaseTracker.setCurrentPhase(SqlIntegrationPhase.CONNECTION_RETRIEVAL);
      // The data source is taken from the service's cache for this connected system configuration.
      DataSource dataSource = pluginDriverDataSourceService.getCachedDataSource(connectedSystemConfiguration);

      // Runs every statement with the same timeout, row limit and auto-commit setting. The tracker
      // passes through so the executor's progress can shape the error title.
      List<SqlStatementResult> results = executor.executeMultipleStatements(
          dataSource, integrationStatements, parameters.getObjectMap(), timeout,
          resultSetRowLimit, autoCommit, phaseTracker);

      return getSuccessIntegrationResponse(results, localizer, resultSetRowLimit, designerDiagnostic);

    } catch (PluginDriverException e) {
      // Each known exception maps to a localized message, and the tracker's current phase chooses
      // the title.
      String message = localizer.getErrorMessage(e.getLocalizerKey(), e.getParameters());
      return getErrorIntegrationResponse(localizer, phaseTracker, designerDiagnostic, message);

    } catch (ResultSetProcessingException e) {
      String message = localizer.getErrorMessage(e.getErrorKey(), e.getParameters());
      return getErrorIntegrationResponse(localizer, phaseTracker, designerDiagnostic, message);

    } catch (UnspecifiedParametersException e) {
      String message = localizer.getErrorMessage("unspecifiedParams",
                                                 String.join(", ", e.getUnspecifiedParameters()));
      return getErrorIntegrationResponse(localizer, phaseTracker, designerDiagnostic, message);

    } catch (InvalidPlaceholderException e) {
      String message = localizer.getErrorMessage("invalidPlaceholders",
                                                 String.join(", ", e.getInvalidPlaceholders()));
      // Only the invalid-placeholder case adds a detail line; every other error passes an empty
      // detail.
      String detail = localizer.getValidationErrorWithSuffix("sqlStatementKey",
                                                             "invalidPlaceholder");
      return getErrorIntegrationResponse(localizer, phaseTracker, designerDiagnostic, message,
                                         detail);

    } catch (InvalidCharacterException e) {
      String message = localizer.getErrorMessage("invalidCharacter");
      return getErrorIntegrationResponse(localizer, phaseTracker, designerDiagnostic, message);

    } catch (InvalidTimeoutException e) {
      String message = localizer.getErrorMessage("invalidTimeout", e.getMaxTimeout());
      return getErrorIntegrationResponse(localizer, phaseTracker, designerDiagnostic, message);

    } catch (TokenNotFoundDataSourceException e) {
      String message = localizer.getErrorMessage("invalidOauthConfiguration");
      return getErrorIntegrationResponse(localizer, phaseTracker, designerDiagnostic, message);

    } catch (Exception e) {
      // The fallback uses the exception's own message, which is not localized.
      return getErrorIntegrationResponse(
          localizer,
          phaseTracker,
          designerDiagnostic,
          e.getMessage());
    }
  }

  /**
   * A null value means the property was never set, so the default of false applies.
   */
  private boolean getAutoCommit(SimpleConfiguration integrationConfiguration) {
    Boolean nullableAutoCommit = integrationConfiguration.getValue("autoCommitKey");
    return nullableAutoCommit == null ? DEFAULT_AUTO_COMMIT : nullableAutoCommit;
  }

  private IntegrationResponse getSuccessIntegrationResponse(List<SqlStatementResult> results,
                                                            JdbcLocalizer localizer,
                                                            int resultSetRowLimit,
                                                            IntegrationDesignerDiagnostic designerDiagnostic) {

    // One map per statement, in the order of the results list. For example, an UPDATE followed by
    // a SELECT gives [{updateCount: n}, {resultSet: [...]}], plus a warning entry if the result
    // set was truncated.
    Value<ImmutableDictionary[]> listOfMapVal = Type.LIST_OF_MAP.valueOf(
        results.stream().map(sqlStatementResult -> sqlStatementResult.toResultMap(localizer, resultSetRowLimit))
            .toArray(ImmutableDictionary[]::new));

    return IntegrationResponse.forSuccess(Collections.singletonMap(SQL_STATEMENTS_RESULTS_KEY, listOfMapVal))
        .withDiagnostic(designerDiagnostic)
        .build();
  }

  private IntegrationResponse getErrorIntegrationResponse(JdbcLocalizer localizer,
                                                          SqlIntegrationPhaseTracker phaseTracker,
                                                          IntegrationDesignerDiagnostic designerDiagnostic,
                                                          String message,
                                                          String detail) {

    // The title reflects where execution stopped, including the statement number the tracker
    // holds.
    String title = localizer.getErrorTitle(
        phaseTracker.getCurrentPhase(),
        phaseTracker.getSqlStatementNumber(),
        phaseTracker.getPhaseParams());

    return IntegrationResponse.forError(
        IntegrationError.builder().title(title).message(message).detail(detail).build())
        .withDiagnostic(designerDiagnostic)
        .build();
  }

  private IntegrationResponse getErrorIntegrationResponse(JdbcLocalizer localizer,
                                                          SqlIntegrationPhaseTracker phaseTracker,
                                                          IntegrationDesignerDiagnostic designerDiagnostic,
                                                          String message) {
    // Overload for errors that carry no detail text.
    return getErrorIntegrationResponse(localizer, phaseTracker, designerDiagnostic, message, "");
  }

  /**
   * Looks the bean up on the first call and returns the cached instance after that.
   */
  private PluginDriverDataSourceService getPluginDriverDataSourceService() {
    if (pluginDriverDataSourceService == null) {
      pluginDriverDataSourceService = ApplicationContextHolder.getBean(
          PluginDriverDataSourceService.class);
    }
    return pluginDriverDataSourceService;
  }

  /**
   * Looked up the same way, and used by both timeout validation and the row limit.
   */
  private SqlIntegrationConfiguration getSqlIntegrationConfiguration() {
    if (sqlIntegrationConfiguration == null) {
      sqlIntegrationConfiguration = ApplicationContextHolder.getBean(
          SqlIntegrationConfiguration.class);
    }
    return sqlIntegrationConfiguration;
  }

  private SqlIntegrationExecutor getSqlIntegrationExecutor() {
    if (sqlIntegrationExecutor == null) {
      sqlIntegrationExecutor = ApplicationContextHolder.getBean(SqlIntegrationExecutor.class);
    }
    return sqlIntegrationExecutor;
  }

  /**
   * Calling this before execute or getConfiguration stops the getter from looking up the bean.
   */
  @VisibleForTesting
  void setSqlIntegrationConfiguration(SqlIntegrationConfiguration sqlIntegrationConfiguration) {
    this.sqlIntegrationConfiguration = sqlIntegrationConfiguration;
  }

  @VisibleForTesting
  void setPluginDriverDataSourceService(
      PluginDriverDataSourceService pluginDriverDataSourceService) {
    this.pluginDriverDataSourceService = pluginDriverDataSourceService;
  }

  @VisibleForTesting
  void setSqlIntegrationExecutor(SqlIntegrationExecutor sqlIntegrationExecutor) {
    this.sqlIntegrationExecutor = sqlIntegrationExecutor;
  }

}
