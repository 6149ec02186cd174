// Stand-in for the platform: the kinds of relational database a data source can reach, told apart
// by the JDBC URL's sub-protocol.
package com.torneno.rdbms.datasource;

public enum DatabaseType {
  ORACLE("oracle"),
  POSTGRESQL("postgresql"),
  MYSQL("mysql"),
  MARIADB("mariadb"),
  DB2("db2"),
  SQL_SERVER("sqlserver");

  private final String subProtocol;

  DatabaseType(String subProtocol) {
    this.subProtocol = subProtocol;
  }

  /** The type whose sub-protocol follows "jdbc:" in the URL, or null for none known. */
  public static DatabaseType getDatabaseTypeFromJdbcUrl(String url) {
    if (url == null) {
      return null;
    }
    String lower = url.toLowerCase();
    for (DatabaseType type : values()) {
      if (lower.startsWith("jdbc:" + type.subProtocol + ":")) {
        return type;
      }
    }
    return null;
  }
}
