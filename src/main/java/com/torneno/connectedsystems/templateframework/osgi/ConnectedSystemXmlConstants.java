/*
 * Names of the XML tags and attributes used in connected system module manifests; the parser maps
 * three of these tag names to SDK types for class extraction.
 */
package com.torneno.connectedsystems.templateframework.osgi;

/**
 * Holds constants only; the private constructor stops instances from being created.
 */
public final class ConnectedSystemXmlConstants {

  public static final String CONNECTED_SYSTEM_TAG_NAME = "connected-system";
  public static final String CONNECTED_SYSTEM_TEMPLATE_TAG_NAME = "connected-system-template";
  public static final String INTEGRATION_TAG_NAME = "integration-template";
  public static final String CLIENT_API_TAG_NAME = "client-api";

  public static final String VERSION_TAG_NAME = "version";
  public static final String KEY_ATTRIBUTE_NAME = "key";
  public static final String MAJOR_VERSION_ATTRIBUTE_NAME = "major-version";
  /**
   * The parser's class XPath selects the class attribute by this same literal name.
   */
  public static final String CLASS_ATTRIBUTE_NAME = "class";  
  public static final String REQUEST_POLICY = "request-policy";
  public static final String SUPPORT_RYOW = "support-read-your-own-writes";
  public static final String VALIDATE_ON_IMPORT = "validate-on-import";

  private ConnectedSystemXmlConstants() {
  }
}
