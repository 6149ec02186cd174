// Stand-in for the platform's migration framework: runs a list of migrations on an object, in order.
package com.torneno.migration;

import com.torneno.suiteapi.content.Content;

import java.util.List;

import org.apache.log4j.Logger;

public class MigrationScript {
  private final List<Migration> migrations;
  private final Logger log;

  public MigrationScript(List<Migration> migrations, Logger log) {
    this.migrations = migrations;
    this.log = log;
  }

  public void migrate(Content content) {
    for (Migration migration : migrations) {
      log.debug("Running migration " + migration.getName() + " on " + content.getUuid());
      migration.migrate(content);
    }
  }

  public boolean isEmpty() {
    return migrations.isEmpty();
  }

  public List<Migration> getMigrations() {
    return migrations;
  }
}
