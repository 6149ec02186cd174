/*
 * Lists the supported databases, each with a display name and a JDBC URL regex. Two holder classes
 * keep string constants: the URL regexes and the database names used when testing connections.
 * DataSourceLocalizer puts the constant's name into bundle keys, not its display name.
 */
package com.torneno.connectedsystems.templates.datasource;

public enum DbType {
  AuroraMySQL("Aurora MySQL", DbType.RegexConsts.AURORA_MYSQL_URL_REGEX),
  /**
   * AuroraPostgreSQL shares PostgreSQL's display name and an identical regex, so any URL accepted
   * for one is accepted for the other.
   */
  AuroraPostgreSQL("PostgreSQL", DbType.RegexConsts.AURORA_POSTGRES_URL_REGEX),
  Db2("Db2", DbType.RegexConsts.DB2_URL_REGEX),
  MariaDB("MariaDB", DbType.RegexConsts.MARIADB_URL_REGEX),
  MySQL("MySQL", DbType.RegexConsts.MYSQL_URL_REGEX),
  Oracle("Oracle", DbType.RegexConsts.ORACLE_URL_REGEX),
  PostgreSQL("PostgreSQL", DbType.RegexConsts.POSTGRES_URL_REGEX),
  SQLServer("SQL Server", DbType.RegexConsts.SQLSERVER_URL_REGEX);

  private final String displayName;
  private final String urlValidationRegex;

  private DbType(String displayName, String urlValidationRegex) {
    this.displayName = displayName;
    this.urlValidationRegex = urlValidationRegex;
  }

  public String getUrlValidationRegex() {
    return urlValidationRegex;
  }

  public String getDisplayName() {
    return displayName;
  }

  public static class RegexConsts {
    public static final String LEGACY_AURORA_MYSQL_URL_REGEX = "^jdbc:mariadb:(replication:|loadbalance:|sequential:|" +
        "aurora:?)?\\/\\/.*/[^?]+.*";
    public static final String AURORA_MYSQL_URL_REGEX ="^jdbc:mysql:aws:\\/\\/.*";
    public static final String AURORA_POSTGRES_URL_REGEX = "^jdbc:postgresql:.*";
    public static final String DB2_URL_REGEX = "^jdbc:(db2|db2j:net|ibmdb|ids):\\/\\/.*";
    public static final String MARIADB_URL_REGEX = "^jdbc:mariadb:(replication:|loadbalance:|sequential:)?\\/\\/.*/[^?]+.*";
    public static final String MYSQL_URL_REGEX = "^jdbc:mysqlx?(\\+srv)?:(loadbalance:|replication:)?\\/\\/.*/[^?]+.*";
    public static final String ORACLE_URL_REGEX = "^jdbc:oracle:thin:@.*";
    public static final String POSTGRES_URL_REGEX = "^jdbc:postgresql:.*";
    public static final String SQLSERVER_URL_REGEX = "^jdbc:sqlserver:\\/\\/.*";

    private RegexConsts() {}
  }

  public static class DbNamesForTestConn {
    public static final String MARIADB = "MariaDB";
    public static final String MYSQL = "MySQL";
    public static final String AURORA_MYSQL = "Aurora MySQL";
    public static final String DB2 = "Db2";
    public static final String POSTGRES = "PostgreSQL";
    public static final String SQLSERVER = "SQL Server";
    public static final String ORACLE = "Oracle";

    private DbNamesForTestConn() { }
  }
}
