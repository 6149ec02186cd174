/*
 * Makes the shared SQL template a write integration: the integration type key selects the write
 * warning, and the example statement is an UPDATE using braced placeholders. Building the form and
 * executing statements are inherited unchanged.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;

@TemplateId(name = "SqlIntegrationWriteTemplate")
@IntegrationTemplateType(IntegrationTemplateRequestPolicy.WRITE)
public class SqlIntegrationWriteTemplate extends SqlIntegrationTemplate {

  public static final String WRITE_VALUE_KEY = "writeValue";
  /**
   * Each braced name in a statement, such as {parameterOne}, becomes a parameter field in the
   * form.
   */
  public static final String SQL_STATEMENTS_PLACEHOLDER_FOR_WRITE_QUERY =
      "UPDATE TABLE_NAME SET valueOne = {parameterOne} where valueTwo = {parameterTwo}";

  @Override
  String getIntegrationTypeKey() {
    return WRITE_VALUE_KEY;
  }

  @Override
  String getSqlStatementsPlaceholder() {
    return SQL_STATEMENTS_PLACEHOLDER_FOR_WRITE_QUERY;
  }

}
