/*
 * Builds resource-bundle keys for connected-system labels, notices, example URLs, auth type names
 * and error messages by filling a %s template with an id, a DbType or an AuthType. Each key is
 * then looked up through the inherited getText against the bundle named after this package.
 * Test-connection errors go through DataSourceErrorType, whose constants map to key suffixes.
 * convertErrorStringToDataSourceErrorType turns a constant name back into a type, so its result
 * can be passed to getTestConnectionError.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceLocalizer extends Localizer {
  /**
   * Each template takes one %s argument, and String.format uses its toString; for a DbType that is
   * the constant name, so DbType.SQLServer gives connectedsystem.url.placeholder.SQLServer.
   */
  private static final String AUTH_TYPE_NAME_TEMPLATE = "connectedsystem.authtype.%s";
  private static final String CS_LABEL_TEMPLATE = "connectedsystem.%s.label";
  private static final String DEPRECATION_NOTICE_TEMPLATE = "connectedsystem.deprecationNotice.value.%s";
  private static final String TLS_OPTIONS_TEMPLATE = "connectedsystem.tlsOptions.value.%s";
  private static final String URL_TEMPLATE = "connectedsystem.url.placeholder.%s";
  private static final String TEST_CONNECTION_ERROR_TEMPLATE = "error.testConnection.%s";
  private static final String JDBC_URL_VALIDATION_ERROR_TEMPLATE = "error.jdbcUrlValidation.%s";
  private static final String CONN_PROP_VALIDATION_ERROR_TEMPLATE = "error.connPropValidation.%s";

  /**
   * Each constant carries the key suffix used under error.testConnection; FACTORY_ERROR and
   * GENERIC_ERROR share genericError, so both resolve to the same message.
   */
  public enum DataSourceErrorType {
    FACTORY_ERROR("genericError"),
    GENERIC_ERROR("genericError"),
    INVALID_CREDENTIALS_ERROR("invalidCredentials"),
    UNKNOWN_DATABASE_ERROR("unknownDatabase"),
    INVALID_HOSTNAME_ERROR("invalidHostname"),
    INVALID_URL_ERROR("invalidUrlSyntax"),
    AURORA_MYSQL_USING_MARIA_DRIVER_ERROR("auroraMySqlUsingMariaDriver"),
    TRUSTED_SERVER_CERTIFICATE_NOT_FOUND_ERROR("trustedServerCertificateNotFound"),
    OAUTH_ACCESS_TOKEN_NOT_FOUND_ERROR("oauthAccessTokenNotFound");

    private String errorKey;

    DataSourceErrorType(String errorKey) {
      this.errorKey = errorKey;
    }

    public String getErrorTemplate() {
      return this.errorKey;
    }
  }

  /**
   * Resolves to com.torneno.connectedsystems.templates.datasource.resources, which is the bundle
   * handed to the Localizer constructor.
   */
  private static final String TEXT_BUNDLE = DataSourceLocalizer.class.getPackage().getName() + ".resources";
  /**
   * Taken from getClass(), so a subclass logs under its own class name.
   */
  private final Logger LOG = LoggerFactory.getLogger(this.getClass());

  public DataSourceLocalizer(Locale targetLocale) {
    super(targetLocale, TEXT_BUNDLE);
  }

  public String getCsLabel(String id) {
    return localizeWithId(CS_LABEL_TEMPLATE, id);
  }

  public Object getDeprecationNotice(DbType dbType) {
    return localizeWithDbType(DEPRECATION_NOTICE_TEMPLATE, dbType);
  }

  public Object getTLSOptionsNotice(DbType dbType) {
    return localizeWithDbType(TLS_OPTIONS_TEMPLATE, dbType);
  }

  public String getAuthTypeName(AuthType authType) {
    return localizeWithAuthType(AUTH_TYPE_NAME_TEMPLATE, authType);
  }

  public String getExampleUrl(DbType dbType) {
    return localizeWithDbType(URL_TEMPLATE, dbType);
  }

  public String getTestConnectionError(DataSourceErrorType type) {
    return localizeWithId(TEST_CONNECTION_ERROR_TEMPLATE, type.getErrorTemplate());
  }

  public String getJdbcUrlValidationErrorTemplate(DbType dbType) {
    return localizeWithDbType(JDBC_URL_VALIDATION_ERROR_TEMPLATE, dbType);
  }

  /**
   * Formats the key inline with the raw property key, so accessToken gives
   * error.connPropValidation.accessToken.
   */
  public String getConnectionPropertyValidationError(String propertyKey) {
    return getText(String.format(CONN_PROP_VALIDATION_ERROR_TEMPLATE, propertyKey));
  }

  private String localizeWithId(String template, String id) {
    return getText(String.format(template, id));
  }

  private String localizeWithDbType(String template, DbType dbType) {
    return getText(String.format(template, dbType));
  }

  private String localizeWithAuthType(String template, AuthType authType) {
    return getText(String.format(template, authType));
  }

  /**
   * valueOf matches constant names exactly and case-sensitively, not error keys:
   * "INVALID_URL_ERROR" maps to that type, while "invalidUrlSyntax" or any unknown string is
   * logged as a warning and becomes GENERIC_ERROR. A null string makes valueOf throw
   * NullPointerException, which this catch does not handle.
   */
  public DataSourceErrorType convertErrorStringToDataSourceErrorType(String errorString) {
    DataSourceErrorType errorType;
    try {
      errorType = DataSourceErrorType.valueOf(errorString);
    } catch (IllegalArgumentException e) {
      LOG.warn("No enum class", e);
      errorType = DataSourceErrorType.GENERIC_ERROR;
    }
    return errorType;
  }
}
