/*
 * String constants for building integration expressions. They hold a template that wraps the
 * success and error expressions in an error-handling override call, and the key names read from
 * the receive-folder and document config dictionaries.
 */
package com.torneno.connectedsystems.http.converter;

/**
 * Class containing constants used in Integration expression building
 */
public final class OutboundIntegrationHttpConverterConstants {
  /**
   * The two %s placeholders take the success expression and then the error expression, in that
   * order.
   */
  public static final String OUTER_OVERRIDE_EXPRESSION = "a!integrationdesigner_errorHandlingOverride(success: %s, error: %s)";

  public static final String RECEIVE_FOLDER_CONFIG = "receiveFolderConfig";
  public static final String RECEIVE_FOLDER_VALUE = "value";
  public static final String RECEIVE_FOLDER_AS_EXPR = "asExpr";

  public static final String DOCUMENT_CONFIG = "documentConfig";
  public static final String DOCUMENT_CONFIG_LOCATION_KEY = "location";
  public static final String DOCUMENT_CONFIG_FILENAME_KEY = "name";

  public static final String IGNORED_DOC_CONFIG_LOCATION = "BINARY";

  private OutboundIntegrationHttpConverterConstants() {}
}
