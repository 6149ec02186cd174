/*
 * Registers the Db2 template; its constructor sets the inherited dbType to DbType.Db2, and nothing
 * else is overridden.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;

@TemplateId(name = "Db2ConnectedSystem")
public class Db2ConnectedSystem extends DataSourceConnectedSystem {

  public Db2ConnectedSystem() {
    this.dbType = DbType.Db2;
  }
}
