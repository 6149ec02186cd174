package com.torneno.connectedsystems.contracts;

public interface CstfMigration {

  /**
   * Returns the name of the migration.
   */
  String getName();

  /**
   * Returns whether this migration is enabled. Return false to skip this CSTF migration.
   */
  boolean isEnabled();

  /**
   * Returns whether this migration is enabled for Ix. Returns true by default.
   */
  default boolean isEnabledForIx() {
    // Defaults to true, so a migration opts out of Ix only by overriding this.
    return true;
  }
}
