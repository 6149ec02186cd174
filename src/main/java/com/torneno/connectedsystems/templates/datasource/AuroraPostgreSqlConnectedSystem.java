/*
 * Binds the shared data-source template to the Aurora PostgreSQL type, keeping all its fields,
 * validation and testing unchanged.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;

@TemplateId(name = "AuroraPostgreSqlConnectedSystem")
public class AuroraPostgreSqlConnectedSystem extends DataSourceConnectedSystem {

  public AuroraPostgreSqlConnectedSystem() {
    this.dbType = DbType.AuroraPostgreSQL;
  }
}
