/*
 * Drives a LUIS connected system through three entry points: building the designer form, running a
 * prediction query, and testing a connection. getConfigurationDescriptor and testConnection wrap
 * the raw state map under "root" and read credentials from there. execute instead reads them
 * straight from the descriptor's root state. Every LUIS call goes through a client made by the
 * injected factory for the current proxy configuration, and each such client is closed when its
 * call ends. Listing, query and test failures are turned into localized errors or diagnostics
 * rather than being rethrown.
 */
package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.InternalConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;
import com.torneno.connectedsystems.templateframework.templates.shared.PropertyStateUtils;
import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;
import com.torneno.core.expr.portable.string.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holds no mutable state besides the factory, so every call builds its own client properties,
 * localizer and clients.
 */
public final class LuisConnectedSystemTemplate extends InternalConnectedSystemTemplate {
  /**
   * Returned as the template id from getInfo.
   */
  public static final String PLUGIN_ID = "system.azure.ml.luis";
  /**
   * The inclusive limit for a dropdown: 500 apps still get choices, while 501 switch the appId
   * field to free text.
   */
  private static final int MAX_LUIS_APPS_SHOWN_IN_DROPDOWN = 500;
  /**
   * Used by generateState to unwrap a state that carries its values one level down under a "root"
   * entry.
   */
  private static final PropertyPath PATH_TO_ROOT = new PropertyPath("root");

  /**
   * Maps the execution context's proxy settings to a fresh LuisClient, and is called once per
   * operation, twice in execute on failure.
   */
  private final Function<ProxyConfigurationData, LuisClient> luisClientFactory;

  public LuisConnectedSystemTemplate(final Function<ProxyConfigurationData, LuisClient> luisClientFactory) {
    // Rejecting null here means the later factory calls never need their own null checks.
    if (luisClientFactory == null) {
      throw new IllegalArgumentException("luisClientFactory cannot be null");
    }
    this.luisClientFactory = luisClientFactory;
  }

  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(final Locale locale) {
    // The description is localized, while the display name and logo file stay the same in every
    // locale.
    final LuisLocalizer localizer = new LuisLocalizer(locale);
    final String description = localizer.getCsInfoDescription();
    List<String> logoPathsList = Arrays.asList("obj_outbound_integration_luis80px.svg");
    return new LegacyConnectedSystemTemplateInfo(PLUGIN_ID, "Microsoft Azure LUIS", description, logoPathsList);
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(
      final ConfigurationDescriptor currentConfigurationDescriptor,
      final PropertyPath updatedProperty,
      final ExecutionContext executionContext) {
    // With no current descriptor this stays an empty map, which makes generateState produce the
    // initial default state.
    Map<String, PropertyState> currentState = new HashMap<>();
    LocalTypeDescriptor rootTypeDescriptor = null;
    if (currentConfigurationDescriptor != null) {
      currentState = currentConfigurationDescriptor.getState();
      rootTypeDescriptor = currentConfigurationDescriptor.getTypes().get("LuisSharedProperties");
    }
    // Form labels and listing errors use the designer locale, not the execution locale.
    final LuisLocalizer localizer = new LuisLocalizer(executionContext.getDesignerLocale());
    final LuisErrorMessageFactory errorMessageFactory = getErrorMessageFactory(localizer);
    // Wraps the whole state map as one value, so buildClientProperties must read each credential
    // at root/<key>.
    final PropertyState rootState = DomainSpecificLanguage.state().setValue(currentState);
    LuisClientProperties clientProperties = buildClientProperties(rootState);
    final List<String> errors = new ArrayList<>();
    List<Map<String, Object>> appListResponse = new ArrayList<>();

    // A client made for this call only; its app listing feeds the appId choices, and
    // try-with-resources closes it even when listing fails.
    try (LuisClient luisClient = luisClientFactory.apply(executionContext.getProxyConfigurationData())) {
      luisClient.setProperties(clientProperties);
      appListResponse = luisClient.getAppDataList();
    } catch (IOException | HttpException | MissingFieldsException e) {
      errors.addAll(errorMessageFactory.getListAppDataErrors(e));
    }

    // Rebuilt on every refresh from the listing result; after a failure the list is empty, which
    // leaves appId read-only with no choices.
    rootTypeDescriptor = buildRootTypeDescriptor(appListResponse, localizer);

    // The state is regenerated against the newly built type, so values, defaults and the
    // spellCheck error match the current property set.
    PropertyState newState = generateState(rootState, rootTypeDescriptor, localizer);
    // Listing errors are attached to the whole state, not to a single property path.
    newState.addErrors(errors);
    ConfigurationDescriptor newConfigDescriptor = ConfigurationDescriptor.builder()
        .withType(rootTypeDescriptor)
        .withState(newState)
        .build();
    if (!errors.isEmpty()) {
      // On any listing error the descriptor goes through disableNonsharedProperties along with the
      // same errors and root type instead of being returned directly.
      return disableNonsharedProperties(newConfigDescriptor, errors, rootTypeDescriptor);
    }
    return newConfigDescriptor;
  }

  /**
   * Turns a missing or null value into "" through Objects.toString's default, and any non-null
   * value into its toString form.
   */
  private String safeGetRootProperty(final PropertyState rootState, final String property) {
    return Objects.toString(rootState.getValueAtPath(new PropertyPath("root", property)), "");
  }

  /**
   * This is shared by configuration and connection testing, which both wrap the raw state map
   * under "root", so every value, staging too, is read at root/<key>. staging is passed as a
   * Boolean that may be null.
   */
  private LuisClientProperties buildClientProperties(final PropertyState rootState) {
    return LuisClientProperties.builder()
        .programmaticCredentials(
            safeGetRootProperty(rootState, "starterKey"),
            safeGetRootProperty(rootState, "starterKeyRegion"))
        .endpointCredentials(
            safeGetRootProperty(rootState, "subscriptionKey"),
            safeGetRootProperty(rootState, "subscriptionKeyRegion"))
        .spellCheckKey(safeGetRootProperty(rootState, "bingSpellCheckSubscriptionKey"))
        .useStaging((Boolean) rootState.getValueAtPath(new PropertyPath("root", "staging")))
        .build();
  }

  /**
   * execute gets the unwrapped root state, so keys are read directly instead of at root/<key>;
   * nulls still become "" and staging may stay null.
   */
  private LuisClientProperties buildClientPropertiesOnExecute(final PropertyState state) {
    return LuisClientProperties.builder()
        .programmaticCredentials(
            Objects.toString(PropertyStateUtils.getValueForKey(state, "starterKey"), ""),
            Objects.toString(PropertyStateUtils.getValueForKey(state, "starterKeyRegion"), ""))
        .endpointCredentials(
            Objects.toString(PropertyStateUtils.getValueForKey(state, "subscriptionKey"), ""),
            Objects.toString(PropertyStateUtils.getValueForKey(state, "subscriptionKeyRegion"), ""))
        .spellCheckKey(Objects.toString(PropertyStateUtils.getValueForKey(state, "bingSpellCheckSubscriptionKey"), ""))
        .useStaging((Boolean) PropertyStateUtils.getValueForKey(state, "staging"))
        .build();
  }

  /**
   * Adds the per-query properties (app, query text, timezone offset and the spellCheck, log and
   * verbose flags) to the shared credential type.
   */
  private LocalTypeDescriptor buildRootTypeDescriptor(final List<Map<String, Object>> appListData,
                                                      final TemplateLocalizer templateLocalizer) {
    LocalTypeDescriptor.Builder rootTypeBuilder = generateRootTypeBuilder(templateLocalizer);
    // The three boolean flags never trigger a refresh, whereas the query text and timezone offset
    // can be expressions.
    rootTypeBuilder.properties(
        getAppIdDescriptorBuilder(appListData, templateLocalizer).build(),
        DomainSpecificLanguage.textProperty().key("q")
            .label(templateLocalizer.getPropertyLabel("q"))
            .isRequired(true)
            .isExpressionable(true)
            .build(),
        DomainSpecificLanguage.integerProperty().key("timezoneOffset")
            .label(templateLocalizer.getPropertyLabel("timezoneOffset"))
            .instructionText(templateLocalizer.getPropertyInstructions("timezoneOffset"))
            .isExpressionable(true)
            .build(),
        DomainSpecificLanguage.booleanProperty().key("spellCheck")
            .label(templateLocalizer.getPropertyLabel("spellCheck"))
            .refresh(RefreshPolicy.NEVER)
            .instructionText(templateLocalizer.getPropertyInstructions("spellCheck"))
            .build(),
        DomainSpecificLanguage.booleanProperty().key("log")
            .label(templateLocalizer.getPropertyLabel("log"))
            .refresh(RefreshPolicy.NEVER)
            .instructionText(templateLocalizer.getPropertyInstructions("log"))
            .build(),
        DomainSpecificLanguage.booleanProperty().key("verbose")
            .label(templateLocalizer.getPropertyLabel("verbose"))
            .refresh(RefreshPolicy.NEVER)
            .instructionText(templateLocalizer.getPropertyInstructions("verbose"))
            .build());
    return rootTypeBuilder.build();
  }

  /**
   * Picks between two forms of the required appId field depending on how many apps the listing
   * returned.
   */
  private TextPropertyDescriptor.TextPropertyDescriptorBuilder getAppIdDescriptorBuilder(
      final List<Map<String, Object>> appListData,
      final TemplateLocalizer templateLocalizer) {
    // Read-only whenever the list is empty, whether listing failed or the account really has no
    // apps.
    final TextPropertyDescriptor.TextPropertyDescriptorBuilder luisAppIdDescriptorBuilder =
        DomainSpecificLanguage.textProperty().key("appId")
            .isReadOnly(appListData.size() == 0)
            .isRequired(true);

    // Too many apps for a dropdown: the application id is entered as text instead
    if (appListData.size() > MAX_LUIS_APPS_SHOWN_IN_DROPDOWN) {
      // Provide an instruction text
      luisAppIdDescriptorBuilder
          .label(templateLocalizer.getPropertyLabel("luisApplicationId"))
          .instructionText(templateLocalizer.getPropertyInstructions("luisApplicationId"));
    } else {
      // Show a dropdown of apps
      luisAppIdDescriptorBuilder
          .label(templateLocalizer.getPropertyLabel("appId"))
          .choices(appListData.stream()
              .map(
                  app ->
                      DomainSpecificLanguage.choice()
                          .name(app.get("name").toString())
                          .value(app.get("id").toString())
                          .build()).collect(Collectors.toList()).toArray(new Choice[0]));
    }

    // Returned unbuilt so the caller can place it among the other properties before building.
    return luisAppIdDescriptorBuilder;
  }

  /**
   * Returns either a fresh default state for an empty form or the existing values with their
   * errors cleared and the spellCheck check run again.
   */
  private PropertyState generateState(final PropertyState rootState,
                                      final LocalTypeDescriptor rootType,
                                      final LuisLocalizer localizer) {
    // Only used on the empty-state path below.
    final StateGenerator stateGenerator = new NonTokenizingStateGenerator(rootType);

    // The value set in getConfigurationDescriptor and testConnection is always a map, so this cast
    // holds on those paths.
    if (((Map<?, ?>) rootState.getValue()).isEmpty()) {
      return generateInitialState(rootType, stateGenerator);
    }

    // If the state map has a "root" entry, that nested state is used; otherwise the wrapper itself
    // is carried forward.
    final PropertyState propertyStateAtRoot = rootState.getPropertyStateAtPath(PATH_TO_ROOT);
    final PropertyState newState = propertyStateAtRoot == null ? rootState : propertyStateAtRoot;
    // Values are read from newState while errors are written to the cleared result, so stale
    // errors never affect the check.
    final PropertyState newStateWithErrors = newState.clearErrors();
    addSpellCheckErrorsToState(newState, newStateWithErrors, localizer);

    return newStateWithErrors;
  }

  private PropertyState generateInitialState(final LocalTypeDescriptor rootType, final StateGenerator stateGenerator) {
    // Defaults come from the type just built, and any validation errors from default generation
    // are dropped.
    final PropertyState initialState = stateGenerator.generateDefaultState(rootType).clearErrors();
    // Query logging starts on for new forms; the path has no "root" part because this state is the
    // type's own.
    initialState.setValueAtPath(new PropertyPath("log"), true);
    return initialState;
  }

  /**
   * Flags spellCheck only when it is true and the spell-check key is null or empty; e.g.
   * spellCheck=true with key "" gets the localized spellCheckMissing error, while spellCheck=null
   * gets none.
   */
  private void addSpellCheckErrorsToState(final PropertyState state,
                                          final PropertyState propertyState,
                                          final LuisLocalizer localizer) {
    final Boolean spellCheck = (Boolean) PropertyStateUtils.getValueForKey(state, "spellCheck");
    final String spellCheckKey = (String) PropertyStateUtils.getValueForKey(state, "bingSpellCheckSubscriptionKey");
    // Clearing first means the error goes away once the user adds a key or turns the flag off.
    propertyState.clearErrorsAtPath(new PropertyPath("spellCheck"));

    if (Strings.isNullOrEmpty(spellCheckKey) && spellCheck != null && spellCheck) {
      final String spellCheckMissing = localizer.getText("spellCheckMissing");
      propertyState.setErrorAtPath(new PropertyPath("spellCheck"), spellCheckMissing);
    }
  }

  /**
   * Builds the shared credential type whose six keys match getConnectedSystemKeys. The three keys
   * are encrypted and masked, the regions are chosen from LUIS_REGION, and the starter-key regions
   * are limited to programmatic endpoints.
   */
  private LocalTypeDescriptor.Builder generateRootTypeBuilder(final TemplateLocalizer templateLocalizer) {
    return DomainSpecificLanguage.type().name("LuisSharedProperties").properties(
        DomainSpecificLanguage.encryptedTextProperty().key("subscriptionKey")
            .label(templateLocalizer.getPropertyLabel("subscriptionKey"))
            .refresh(RefreshPolicy.NEVER)
            .instructionText(templateLocalizer.getPropertyInstructions("subscriptionKey"))
            .masked(true).isImportCustomizable(true)
            .build(),
        DomainSpecificLanguage.textProperty().key("subscriptionKeyRegion")
            .label(templateLocalizer.getPropertyLabel("subscriptionKeyRegion"))
            .isImportCustomizable(true)
            .choices(LuisConstants.LUIS_REGION.valueStream()
                .map(LuisConstants.LUIS_REGION::toChoice)
                .collect(Collectors.toList()).toArray(new Choice[0]))
            .build(),
        DomainSpecificLanguage.encryptedTextProperty().key("starterKey")
            .label(templateLocalizer.getPropertyLabel("starterKey"))
            .refresh(RefreshPolicy.NEVER)
            .instructionText(templateLocalizer.getPropertyInstructions("starterKey"))
            .masked(true).isImportCustomizable(true)
            .build(),
        DomainSpecificLanguage.textProperty().key("starterKeyRegion")
            .label(templateLocalizer.getPropertyLabel("starterKeyRegion"))
            .isImportCustomizable(true)
            .choices(LuisConstants.LUIS_REGION.valueStream()
                .filter(LuisConstants.LUIS_REGION::isProgrammaticEndpoint)
                .map(LuisConstants.LUIS_REGION::toChoice)
                .collect(Collectors.toList()).toArray(new Choice[0])).build(),
        DomainSpecificLanguage.encryptedTextProperty().key("bingSpellCheckSubscriptionKey")
            .label(templateLocalizer.getPropertyLabel("bingSpellCheckSubscriptionKey"))
            .refresh(RefreshPolicy.NEVER)
            .instructionText(templateLocalizer.getPropertyInstructions("bingSpellCheckSubscriptionKey"))
            .masked(true).isImportCustomizable(true)
            .build(),
        DomainSpecificLanguage.booleanProperty().key("staging")
            .label(templateLocalizer.getPropertyLabel("staging"))
            .refresh(RefreshPolicy.NEVER)
            .instructionText(templateLocalizer.getPropertyInstructions("staging"))
            .isImportCustomizable(true)
            .build());
  }

  /**
   * Runs one prediction query and returns either its result or a localized error, along with
   * timing and, when applicable, request and response diagnostics.
   */
  @Override
  public IntegrationResponse execute(final ConfigurationDescriptor configurationDescriptor,
                                     final ExecutionContext executionContext) {
    // This state is already unwrapped, which is why buildClientPropertiesOnExecute reads keys
    // without the root prefix.
    final PropertyState state = configurationDescriptor.getRootState();
    LuisClientProperties clientProperties = buildClientPropertiesOnExecute(state);
    final ProxyConfigurationData proxyConfigurationData = executionContext.getProxyConfigurationData();

    IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder = IntegrationDesignerDiagnostic.builder();
    // Timing starts before the client is created, so client setup counts toward the reported
    // execution time.
    long startTime = System.currentTimeMillis();
    boolean shouldAddDiagnostics = true;
    // Created outside try-with-resources because it has to outlive the catch block; the finally
    // block closes it on both paths.
    LuisClient client = luisClientFactory.apply(proxyConfigurationData);
    // Assigned only in the catch block, where the error response is built.
    IntegrationError errorInDefaultLocale;
    long endTime;
    IntegrationResponse.Builder integrationResponseBuilder;
    try {
      client.setProperties(clientProperties);
      Map<String, Object> predictionResult = query(state, client);

      // Taken right after the query, so time spent in the connection test is never included.
      endTime = System.currentTimeMillis();
      integrationResponseBuilder = IntegrationResponse.forSuccess(predictionResult);
    } catch (IOException | HttpException | MissingFieldsException e) {
      // Missing fields skip the request and response diagnostics; IO and HTTP failures still
      // report them.
      shouldAddDiagnostics = !(e instanceof MissingFieldsException);
      endTime = System.currentTimeMillis();

      // The connection test runs on a second factory client, closed when this block ends, so the
      // query client is not handed to the tester.
      try (LuisClient clientTestConnection = luisClientFactory.apply(proxyConfigurationData)) {
        LuisConnectionTester luisConnectionTester = getLuisConnectionTester(clientProperties, clientTestConnection, executionContext);

        // The response error uses the execution locale, the diagnostic error the designer locale
        final Boolean useSpellCheck = (Boolean) PropertyStateUtils.getValueForKey(state, "spellCheck");
        // The two factories differ only in locale: the first builds the error returned to the
        // caller, the second the diagnostic shown in the designer.
        LuisIntegrationErrorFactory integrationErrorFactoryForDefaultLocale =
            new LuisIntegrationErrorFactory(executionContext.getExecutionLocale(), useSpellCheck, luisConnectionTester);
        LuisIntegrationErrorFactory integrationErrorFactoryForDesignerLocale =
            new LuisIntegrationErrorFactory(executionContext.getDesignerLocale(), useSpellCheck, luisConnectionTester);

        errorInDefaultLocale = integrationErrorFactoryForDefaultLocale.getIntegrationError(e);
        // Only the designer-locale error goes into the diagnostics; the execution-locale one
        // becomes the response error below.
        IntegrationError errorInDesignerLocale = integrationErrorFactoryForDesignerLocale.getIntegrationError(e);
        diagnosticBuilder.addErrorDiagnostic(errorInDesignerLocale);
      }

      integrationResponseBuilder = IntegrationResponse.forError(errorInDefaultLocale);
    } finally {
      client.close();
    }

    // Recorded on both paths because endTime is set in the try block and in the catch block alike.
    diagnosticBuilder.addExecutionTimeDiagnostic(endTime - startTime);

    if (shouldAddDiagnostics) {
      // The request and response tab data captured by the query client are localized before they
      // are attached.
      LuisDiagnosticLocalizer luisDiagnosticLocalizer = new LuisDiagnosticLocalizer(executionContext);
      Map<String, Object> localizedRequestDiagnostic = luisDiagnosticLocalizer.toLocalizedRequest(client.getRequestTabDiagnostic());
      Map<String, Object> localizedResponseDiagnostic = luisDiagnosticLocalizer.toLocalizedResponse(client.getResponseTabDiagnostic());
      diagnosticBuilder
          .addRequestDiagnostic(localizedRequestDiagnostic)
          .addResponseDiagnostic(localizedResponseDiagnostic);
    }

    // Success and error responses get the same diagnostic object, which holds whichever entries
    // were added above.
    return integrationResponseBuilder
        .withDiagnostic(diagnosticBuilder.build())
        .build();
  }

  /**
   * Applies the given properties to the client before wrapping it, and always uses designer-locale
   * error messages for test results.
   */
  private static LuisConnectionTester getLuisConnectionTester(LuisClientProperties clientProperties,
                                                              LuisClient luisClient,
                                                              ExecutionContext executionContext) {
    LuisErrorMessageFactory errorMessageFactoryForDesignerLocale = getErrorMessageFactoryFor(executionContext.getDesignerLocale());
    luisClient.setProperties(clientProperties);
    LuisConnectionTester luisConnectionTester = new LuisConnectionTester(luisClient, errorMessageFactoryForDesignerLocale);
    return luisConnectionTester;
  }

  /**
   * Reads the query inputs by key and casts them, so a value stored with another type fails here
   * with a ClassCastException; verbose becomes returnAllIntents and log becomes logQuery.
   */
  private Map<String, Object> query(final PropertyState state, final LuisClient client)
      throws IOException, HttpException, MissingFieldsException {
    final String queryText = (String) PropertyStateUtils.getValueForKey(state, "q");
    final String appId = (String) PropertyStateUtils.getValueForKey(state, "appId");
    final Boolean returnAllIntents = (Boolean) PropertyStateUtils.getValueForKey(state, "verbose");
    final Boolean useSpellCheck = (Boolean) PropertyStateUtils.getValueForKey(state, "spellCheck");
    // May be null when the user leaves the offset blank; it is passed through as is.
    final Integer timezoneOffset = (Integer) PropertyStateUtils.getValueForKey(state, "timezoneOffset");
    final Boolean logQuery = (Boolean) PropertyStateUtils.getValueForKey(state, "log");

    return client.queryLuis(queryText, appId, returnAllIntents, useSpellCheck, timezoneOffset, logQuery);
  }

  /**
   * Wraps the state under "root" as configuration does, so the same buildClientProperties reads
   * the credentials; no exceptions are caught here.
   */
  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    Map<String, PropertyState> currentState = configurationDescriptor.getState();
    final PropertyState rootState = DomainSpecificLanguage.state().setValue(currentState);
    LuisClientProperties clientProperties = buildClientProperties(rootState);

    // The client is closed once the tester has produced its result.
    try (LuisClient luisClient = luisClientFactory.apply(executionContext.getProxyConfigurationData())) {
      LuisConnectionTester luisConnectionTester = getLuisConnectionTester(clientProperties, luisClient, executionContext);
      return luisConnectionTester.getTestConnectionResult();
    }
  }

  @Override
  public Set<String> getConnectedSystemKeys() {
    // Lists the shared credential keys defined in generateRootTypeBuilder; a new mutable set is
    // built on every call.
    return new HashSet<>(Arrays.asList("subscriptionKey",
        "subscriptionKeyRegion",
        "starterKey",
        "starterKeyRegion",
        "bingSpellCheckSubscriptionKey",
        "staging"));
  }

  /**
   * Used by static code that has a locale but no localizer yet.
   */
  private static LuisErrorMessageFactory getErrorMessageFactoryFor(Locale locale) {
    return getErrorMessageFactory(new LuisLocalizer(locale));
  }

  private static LuisErrorMessageFactory getErrorMessageFactory(final LuisLocalizer localizer) {
    return new LuisErrorMessageFactory(localizer);
  }
}
