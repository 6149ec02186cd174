/*
 * Defines the read-type SQL integration template, registered under the SqlIntegrationReadTemplate
 * ID with a READ request policy. It supplies the base template with its integration type key and
 * an example SELECT to show in the statements input.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;

/**
 * The IntegrationTemplate for a Read type Integration
 */
@TemplateId(name = JdbcConstants.READ_SQL_INTEGRATION_TEMPLATE_ID)
@IntegrationTemplateType(IntegrationTemplateRequestPolicy.READ)
public class SqlIntegrationReadTemplate extends SqlIntegrationTemplate {

  public static final String READ_VALUE_KEY = "readValue";

  /**
   * An example query whose braced {parameter} shows how a named parameter is written.
   * getSqlStatementsPlaceholder returns it.
   */
  public static final String SQL_STATEMENTS_PLACEHOLDER_FOR_READ_QUERY = "SELECT columnOne, columnTwo from TABLE_NAME where value = {parameter}";

  @Override
  String getIntegrationTypeKey() {
    return READ_VALUE_KEY;
  }

  @Override
  String getSqlStatementsPlaceholder() {
    return SQL_STATEMENTS_PLACEHOLDER_FOR_READ_QUERY;
  }
}
