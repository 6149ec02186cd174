package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.core.data.Dictionary;

import java.util.regex.Pattern;

/**
 * Util class for the Jdbc templates.
 */
public final class JdbcUtils {
  private JdbcUtils() {}

  /**
   * Matches "system.[jdbc].[x]" with at least one character inside the last brackets. Because .+
   * can span brackets, "system.[jdbc].[a].[b]" also matches.
   */
  public static final Pattern CONNECTED_SYSTEM_TEMPLATE_ID_PATTERN = Pattern.compile("^system\\.\\[" + JdbcConstants.CONNECTED_SYSTEM_TEMPLATE_ID + "\\]\\.\\[.+\\]$");
  /**
   * Matches only IDs ending in ".[SqlIntegrationReadTemplate]" or ".[SqlIntegrationWriteTemplate]"
   * after "system.[jdbc].[x]".
   */
  private static final Pattern INTEGRATION_TEMPLATE_ID_PATTERN = Pattern.compile("^system\\.\\[" + JdbcConstants.CONNECTED_SYSTEM_TEMPLATE_ID + "\\]\\.\\[.+\\]\\.\\[SqlIntegration(Read|Write)Template\\]$");

  private static final String DRIVER_PLUGIN_KEY_PREFIX = "com.torneno.plugins.jdbcdriver.";

  /**
   * State name used by jdbc configuration.
   */
  public static final String STATE_KEY = "state";

  /**
   * Gets a scrubbed and user-friendly driver key for better interpretation of a driver name from a fully qualified plugin driver key.
   * Removes the driver plugin key prefix, if present.
   *
   * @param fullDriverKey fully qualified driver key, potentially with package-like prefix.
   * @return scrubbed driver key.
   */
  public static String getUserFriendlyDriverKey(final String fullDriverKey) {
    // replaceFirst takes a regular expression, so the dots in the prefix match any character. For
    // example, "com.torneno.plugins.jdbcdriver.mysql" becomes "mysql", and a key without the
    // prefix is returned unchanged.
    return fullDriverKey.replaceFirst(DRIVER_PLUGIN_KEY_PREFIX, "");
  }

  /**
   *
   * @param templateId if is a jdbc type
   * @return true if it is a jdbc type, otherwise return false.
   */
  public static boolean isJdbcConnectedSystem(final String templateId) {
    // A null ID returns false instead of throwing.
    return templateId != null && (
            JdbcConstants.FULL_CONNECTED_SYSTEM_TEMPLATE_ID.equals(templateId) ||
                    CONNECTED_SYSTEM_TEMPLATE_ID_PATTERN.matcher(templateId).matches());
  }

  /**
   *
   * @param templateId if it is a SqlIntegration
   * @return true if it is a SqlIntegration type, otherwise return false.
   */
  public static boolean isSqlIntegration(final String templateId) {
    return templateId != null && (
      JdbcConstants.FULL_READ_SQL_INTEGRATION_TEMPLATE_ID.equals(templateId) ||
      JdbcConstants.FULL_WRITE_SQL_INTEGRATION_TEMPLATE_ID.equals(templateId) ||
      INTEGRATION_TEMPLATE_ID_PATTERN.matcher(templateId).matches());
  }

  /**
   * Gets the driver plugin key from connected system configuration
   * @param connectedSystemData
   * @return the driver plugin key
   */
  public static String getDriverPluginKey(final ConnectedSystemData connectedSystemData) {
    // The stored value must be a String, or the cast throws ClassCastException.
    return (String) getProperty(connectedSystemData, JdbcConstants.DRIVER_PLUGIN_KEY);
  }

  private static Object getProperty(final ConnectedSystemData connectedSystemData, final String property) {
    // The descriptor value and its "state" entry must both be Dictionary instances, or a
    // ClassCastException follows. The final getValue() unwraps the stored value to a plain object.
    return ((Dictionary) ((Dictionary) connectedSystemData.getConfigurationDescriptor().getValue())
            .getDevariantObject(STATE_KEY)) // top state key of the configuration descriptor
            .getValue(property)
            .getValue();
  }
}
