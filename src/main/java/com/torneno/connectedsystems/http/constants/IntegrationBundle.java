/*
 * Holds the resource bundle name and the message keys for integration error text; each label key
 * is the shared error-info prefix followed by its own suffix.
 */
package com.torneno.connectedsystems.http.constants;

public final class IntegrationBundle {
  /**
   * The private constructor keeps this constants holder from being instantiated.
   */
  private IntegrationBundle() {}

  /**
   * Integration bundle name
   */
  public static final String BUNDLE_NAME = "text.java.com.torneno.core.designer.integration";

  // Shared Keys
  private static final String ERROR_LABEL_PREFIX = "smartTestPane.errorInfo.";
  /**
   * Example: this key resolves to smartTestPane.errorInfo.inQueryParamMessage in the bundle.
   */
  public static final String IN_QUERY_PARAM_FORMAT_KEY = ERROR_LABEL_PREFIX + "inQueryParamMessage";
  public static final String IN_HEADER_FORMAT_KEY = ERROR_LABEL_PREFIX + "inHeaderMessage";
  /**
   * The URL, username, password, body, name and saved-docs field labels use the same prefix
   * pattern.
   */
  public static final String URL_LABEL_KEY = ERROR_LABEL_PREFIX + "inFieldUrl";
  public static final String USERNAME_LABEL_KEY = ERROR_LABEL_PREFIX + "inFieldUsername";
  public static final String PASSWORD_LABEL_KEY = ERROR_LABEL_PREFIX + "inFieldPassword";
  public static final String BODY_LABEL_KEY = ERROR_LABEL_PREFIX + "inFieldBody";
  public static final String NAME_LABEL_KEY = ERROR_LABEL_PREFIX + "inFieldName";
  public static final String DOC_FOLDER_LABEL_KEY = ERROR_LABEL_PREFIX + "inFieldSaveDocs";
}
