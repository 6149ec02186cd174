/*
 * A migration step that returns migrated integration data from the given data.
 */
package com.torneno.connectedsystems.contracts;

import com.torneno.connectedsystems.data.IntegrationData;

public interface CstfIntegrationMigration extends CstfMigration {
  IntegrationData migrate(IntegrationData integrationData);
}
