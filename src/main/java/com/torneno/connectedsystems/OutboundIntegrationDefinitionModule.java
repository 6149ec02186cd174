/*
 * Sorts integration type strings into HTTP, OpenAPI, Salesforce plugin and other plugin
 * categories, using prefix or exact matches.
 */
package com.torneno.connectedsystems;

public class OutboundIntegrationDefinitionModule {

  // HTTP Integration OOBs

  public static final String INTEGRATION_OPEN_API_TYPE = "system.http.openapi";

  public static final String INTEGRATION_HTTP_TYPE = "system.http";

  public static final String INTEGRATION_AML_TYPE = "system.aws.ml";

  // Salesforce Integration Plugin

  private static final String INTEGRATION_SALESFORCE = "plugin.[Salesforce]";


  /**
   * The constructor throws, so the class cannot be instantiated, even through a subclass.
   */
  protected OutboundIntegrationDefinitionModule() {
    throw new UnsupportedOperationException();
  }

  /**
   * This is a prefix match, so both system.http and system.http.openapi count as HTTP-based. A
   * null type gives false.
   */
  public static boolean isIntegrationTypeHttpBased(String integrationType) {
    return integrationType != null && integrationType.startsWith(INTEGRATION_HTTP_TYPE);
  }

  public static boolean isSalesforceIntegration(String integrationType) {
    return integrationType != null && integrationType.startsWith(INTEGRATION_SALESFORCE);
  }

  /**
   * This is an exact match, so a type such as system.http.openapi.v2 returns false here.
   */
  public static boolean isIntegrationTypeOpenApi(String integrationType) {
    return integrationType.equals(INTEGRATION_OPEN_API_TYPE);
  }

  /**
   * Because the HTTP prefix already covers the OpenAPI type, this amounts to not starting with
   * system.http. For example, system.aws.ml returns true.
   */
  public static boolean isIntegrationTypePluginBased(String integrationType) {
    return !isIntegrationTypeHttpBased(integrationType) && !isIntegrationTypeOpenApi(integrationType);
  }
}
