// Stand-in for the platform's migration framework: records which migrations have run, per object
// kind (kept for the life of the process).
package com.torneno.migration;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MigrationFlagHandler {
  private static final Set<String> OCCURRED = ConcurrentHashMap.newKeySet();

  public boolean hasMigrationOccurred(String prefix, String migrationName) {
    return OCCURRED.contains(prefix + "." + migrationName);
  }

  public void unsetMigrationOccurred(String prefix, String migrationName) {
    OCCURRED.remove(prefix + "." + migrationName);
  }
}
