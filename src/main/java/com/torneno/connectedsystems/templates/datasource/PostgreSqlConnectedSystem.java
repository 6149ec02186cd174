/*
 * Registers the PostgreSQL template, setting the inherited dbType to DbType.PostgreSQL with no
 * overrides.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;

@TemplateId(name = "PostgreSqlConnectedSystem")
public class PostgreSqlConnectedSystem extends DataSourceConnectedSystem {

  public PostgreSqlConnectedSystem() {
    this.dbType = DbType.PostgreSQL;
  }
}
