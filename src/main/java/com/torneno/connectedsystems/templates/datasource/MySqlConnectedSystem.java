/*
 * Registers the MySQL template, setting the inherited dbType to DbType.MySQL and overriding
 * nothing else.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;

@TemplateId(name = "MySqlConnectedSystem")
public class MySqlConnectedSystem extends DataSourceConnectedSystem {

  public MySqlConnectedSystem() {
    dbType = DbType.MySQL;
  }
}
