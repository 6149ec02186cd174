/*
 * A migration step that returns migrated connected system data from the given data.
 */
package com.torneno.connectedsystems.contracts;

import com.torneno.connectedsystems.data.ConnectedSystemData;

public interface CstfConnectedSystemMigration extends CstfMigration {
  ConnectedSystemData migrate(ConnectedSystemData connectedSystemData);
}
