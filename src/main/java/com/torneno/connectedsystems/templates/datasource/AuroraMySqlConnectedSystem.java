/*
 * Sets up the template for the Aurora MySQL database type. It also accepts MariaDB and MySQL JDBC
 * URLs, including their replication, load-balance and similar prefixes. The test-connection
 * display name follows whichever of those patterns matches, and a deprecation notice is shown.
 */
package com.torneno.connectedsystems.templates.datasource;

import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;

@TemplateId(name = "AuroraMySqlConnectedSystem")
public class AuroraMySqlConnectedSystem extends DataSourceConnectedSystem {

  public AuroraMySqlConnectedSystem() {
    this.dbType = DbType.AuroraMySQL;
  }

  @Override
  protected boolean isUrlValid(String url) {
    return super.isUrlValid(url) ||
           url.matches("^jdbc:mariadb:(replication:|loadbalance:|sequential:|aurora:?)?\\/\\/.*/[^?]+.*") ||
           url.matches("^jdbc:mysqlx?(\\+srv)?:(loadbalance:|replication:)?\\/\\/.*/[^?]+.*");
  }

  @Override
  protected String getDbDisplayNameForTestConn(String url) {
    // The name handed to the connection tester comes from the URL prefix, so a MariaDB URL reports
    // as MariaDB. URLs matching neither pattern fall back to the type's own display name.
    if (url.matches("^jdbc:mariadb:(replication:|loadbalance:|sequential:|aurora:?)?\\/\\/.*/[^?]+.*")) {
      return "MariaDB";
    } else if (url.matches("^jdbc:mysqlx?(\\+srv)?:(loadbalance:|replication:)?\\/\\/.*/[^?]+.*")) {
      return "MySQL";
    }
    return super.getDbDisplayNameForTestConn(url);
  }

  @Override
  protected boolean includeDeprecationNotice() {
    return true;
  }
}
