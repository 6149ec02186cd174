// Stand-in for the platform's migration framework: the kinds of objects that are migrated.
package com.torneno.migration;

public enum MigrationType {
  OUTBOUND_INTEGRATION("outboundIntegration"),
  CONNECTED_SYSTEM("connectedSystem");

  private final String migrationPrefix;

  MigrationType(String migrationPrefix) {
    this.migrationPrefix = migrationPrefix;
  }

  /** The prefix of the flags that record which migrations ran on this kind of object. */
  public String getMigrationPrefix() {
    return migrationPrefix;
  }
}
