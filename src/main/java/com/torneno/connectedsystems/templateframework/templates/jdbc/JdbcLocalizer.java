package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.torneno.connectedsystems.AuthType;
import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Provides access to localized values in the JDBC Plugin SPI.
 */
public final class JdbcLocalizer extends TemplateLocalizer {

  /**
   * Bundle name passed to TemplateLocalizer. Every resource key built below is looked up in this
   * bundle.
   */
  private static final String BUNDLE_KEY = "system.jdbc.resources";

  // Pieces used in this class
  private static final String VALIDATION_ERROR_SUFFIX = "validationError";
  private static final String ERROR_PREFIX = "errors";
  private static final String MISSING_INPUT_RESOURCE_KEY = "missingInput";
  private static final String TITLE_PREFIX = "title";
  private static final String MESSAGE_PREFIX = "message";
  private static final String DESIGNER_DIAGNOSTIC_PREFIX = "designerDiagnostic";
  private static final String CONNECTED_SYSTEM_KEY = "connectedSystem";
  private static final String INTEGRATION_KEY = "integration";
  private static final String READ_KEY = "read";
  private static final String WRITE_KEY = "write";
  private static final String NAME_SUFFIX = "name";
  private static final String DESCRIPTION_SUFFIX = "description";
  private static final String AUTH_TYPE_PREFIX = "authtype.%s";
  private static final String WARNING_KEY = "warning";

  public JdbcLocalizer(final Locale locale) {
    super(BUNDLE_KEY, locale);
  }

  /**
   * Returns localized validations errors from the SPI.
   *
   * @param key of the group
   * @param parameters optional parameters
   *
   * @return a localized resource for a given key.
   */
  public String getValidationError(final String key, final Object... parameters) {
    // The resource key is built from the caller's key followed by the validationError piece.
    return getText(combineResourceKeyPieces(key, VALIDATION_ERROR_SUFFIX), parameters);
  }

  /**
   * Returns localized validations errors from the SPI with a suffix.
   *
   * @param key of the group
   * @param errorType if the error has a suffix
   *
   * @return a localized resource for a given key.
   */
  public String getValidationErrorWithSuffix(final String key, final String errorType, final Object... parameters) {
    // The same key as getValidationError with errorType appended as a third piece, so each error
    // type needs its own bundle entry.
    return getText(combineResourceKeyPieces(key, VALIDATION_ERROR_SUFFIX, errorType), parameters);
  }

  /**
   * Returns localized missing input message based on key.
   *
   * @param key the key of the field that is missing.
   *
   * @return a localized resource for a given error key.
   */
  public String getMissingInputMessage(final String key) {
    // The single message argument is the field's localized label, not the raw key.
    return getText(combineResourceKeyPieces(ERROR_PREFIX, MISSING_INPUT_RESOURCE_KEY), getPropertyLabel(key));
  }

  /**
   * Returns localized error title resource key.
   *
   * @param phase the phase where the error happened.
   * @param statementNumber statement number where error occurred, can be null for errors not occurring in individual
   *   statements
   * @param parameters values used in title
   *
   * @return a localized resource for a given phase.
   */
  public String getErrorTitle(final SqlIntegrationPhase phase, final Integer statementNumber, final Object... parameters) {
    // With no statement number, the caller's parameters are passed through unchanged.
    Object[] params = parameters;
    // The statement number is put first, so it fills the message's first argument. For example,
    // statementNumber 2 with parameters ("x") becomes (2, "x").
    if (statementNumber != null) {
      List<Object> allParams = new ArrayList<>();
      allParams.add(statementNumber);
      allParams.addAll(Arrays.asList(parameters));
      params = allParams.toArray();
    }
    // The phase must not be null, because its resource key forms the last piece of the title key.
    return getText(combineResourceKeyPieces(ERROR_PREFIX, TITLE_PREFIX, phase.getResourceKey()), params);
  }

  /**
   * Returns localized error message.
   *
   * @param resourceKey the identifier of the message.
   * @param parameters values used in message
   *
   * @return a localized resource for a given key.
   */
  public String getErrorMessage(final String resourceKey, final Object... parameters) {
    return getText(combineResourceKeyPieces(ERROR_PREFIX, MESSAGE_PREFIX, resourceKey), parameters);
  }

  /**
   * Returns a localized designer diagnostic label based on key.
   *
   * @param resourceKey the identifier of the key
   * @param parameters values used in message
   *
   * @return a localized resource for a given diagnostic key.
   */
  public String getDesignDiagnosticKey(final String resourceKey, final Object... parameters) {
    return getText(combineResourceKeyPieces(DESIGNER_DIAGNOSTIC_PREFIX, resourceKey), parameters);
  }

  /**
   * Returns a localized warning message based on key.
   *
   * @param queryType the identifier of the key
   *
   * @return a localized resource for warning.
   */
  public String getIntegrationTypeWarning(final String queryType) {
    // The query type is a resource key piece, not a message argument.
    return getText(combineResourceKeyPieces(WARNING_KEY, queryType));
  }

  /**
   * Returns a localized name for a Connected System.
   *
   * @param pluginDriverKey the identifier of the plugin driver
   *
   * @return a localized resource for a Connected System.
   */
  public String getConnectedSystemName(final String pluginDriverKey) {
    // The driver key is a message argument, so one bundle entry serves every driver.
    return getText(combineResourceKeyPieces(CONNECTED_SYSTEM_KEY, NAME_SUFFIX), pluginDriverKey);
  }

  /**
   * Returns a localized description for a Connected System.
   *
   * @param pluginDriverKey the identifier of the plugin driver
   *
   * @return a localized resource for a Connected System.
   */
  public String getConnectedSystemDescription(final String pluginDriverKey) {
    return getText(combineResourceKeyPieces(CONNECTED_SYSTEM_KEY, DESCRIPTION_SUFFIX), pluginDriverKey);
  }

  /**
   * Returns a localized name for an Integration.
   *
   * @param pluginDriverKey the identifier of the plugin driver
   * @param isWrite if the integration is the write operation
   *
   * @return a localized resource for an Integration.
   */
  public String getIntegrationName(final String pluginDriverKey, boolean isWrite) {
    // Selects the write or read piece of the key, for example integration/write/name versus
    // integration/read/name.
    String integrationTypeKey = isWrite ? WRITE_KEY : READ_KEY;

    return getText(combineResourceKeyPieces(INTEGRATION_KEY, integrationTypeKey, NAME_SUFFIX), pluginDriverKey);
  }

  /**
   * Returns a localized description for an Integration.
   *
   * @param pluginDriverKey the identifier of the plugin driver
   * @param isWrite if the integration is the write operation
   *
   * @return a localized resource for an Integration.
   */
  public String getIntegrationDescription(final String pluginDriverKey, boolean isWrite) {
    String integrationTypeKey = isWrite ? WRITE_KEY : READ_KEY;

    return getText(combineResourceKeyPieces(INTEGRATION_KEY, integrationTypeKey, DESCRIPTION_SUFFIX), pluginDriverKey);
  }

  /**
   * Returns a localized value for a given authType.
   *
   * @return a localized resource for an authType.
   */
  public String getAuthTypeName(final AuthType authType) {
    return localizeWithAuthType(AUTH_TYPE_PREFIX, authType);
  }

  /**
   * Obtains a localized resource for a given template and authType.
   *
   * @param template to combine with
   * @param authType to combine with
   * @return a localized resource
   */
  private String localizeWithAuthType(final String template, final AuthType authType) {
    // %s uses authType.toString(), so the key is "authtype." followed by that text.
    return getText(String.format(template, authType));
  }
}
