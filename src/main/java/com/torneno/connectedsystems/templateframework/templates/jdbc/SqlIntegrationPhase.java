/*
 * Names the stages of SQL integration validation and execution. JdbcLocalizer.getErrorTitle
 * combines each stage's key with the errors and title prefixes to look up a localized title.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc;

/**
 * All phases during execution and validation in the SQL Integration Designer.
 */
public enum SqlIntegrationPhase {
  TIMEOUT_VALIDATION("timeoutValidation"),
  PARAMETER_VALIDATION("parameterValidations"),
  STATEMENT_VALIDATION("statementValidations"),
  CONNECTION_RETRIEVAL("connectionRetrieval"),
  AUTO_COMMIT_SETTING("autoCommitSetting"),
  PARAMETER_SETTING("parameterSetting"),
  STATEMENT_EXECUTION("execution"),
  RESULT_PROCESSING("resultProcessing");

  /**
   * The key is a resource-key piece and need not match the constant name, for example "execution".
   */
  private final String resourceKey;

  SqlIntegrationPhase(String resourceKey) {
    this.resourceKey = resourceKey;
  }

  public String getResourceKey() {
    return resourceKey;
  }
}
