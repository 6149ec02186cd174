/*
 * Registers the MariaDB template: it sets dbType to DbType.MariaDB and returns true from
 * includeDeprecationNotice, the only hook it overrides.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;

@TemplateId(name = "MariaDbConnectedSystem")
public class MariaDbConnectedSystem extends DataSourceConnectedSystem {

  public MariaDbConnectedSystem() {
    dbType = DbType.MariaDB;
  }

  @Override
  protected boolean includeDeprecationNotice() {
    return true;
  }
}
