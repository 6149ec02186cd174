/*
 * Names three re-encryption migrations as string constants and exposes them together as a set.
 */
package com.torneno.connectedsystems.constants;

import com.torneno.core.expr.portable.collections.ImmutableSet;

import java.util.Set;

public final class RencryptionMigrationNames {

  public static final String MIGRATE_CSTF_TO_INTERNAL_KEY = "MigrateConnectedSystemTemplateToInternalKey";
  public static final String REENCRYPT_HTTP_SECRETS = "ReencryptHttpSecrets";
  public static final String MIGRATE_CSTF_SHARED_CONFIGS_TO_INTERNAL_KEY = "MigrateConnectedSystemTemplateSharedConfigParametersToInternalKey";

  private RencryptionMigrationNames() {
  }

  /**
   * Builds the set from the three constants on each call, so any new migration name must also be
   * listed here.
   */
  public static Set<String> getAllMigrations() {
    return ImmutableSet.ofArray(new String[] {
        MIGRATE_CSTF_TO_INTERNAL_KEY,
        REENCRYPT_HTTP_SECRETS,
        MIGRATE_CSTF_SHARED_CONFIGS_TO_INTERNAL_KEY
    });
  }

}
