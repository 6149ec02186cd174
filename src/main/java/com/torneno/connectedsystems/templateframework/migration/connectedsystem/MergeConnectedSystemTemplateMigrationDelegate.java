package com.torneno.connectedsystems.templateframework.migration.connectedsystem;

import com.torneno.connectedsystems.data.ConnectedSystemData;

import java.util.Set;

/**
 * Shared by the merge migrations: rewrites any template id found in templateIdsToMerge to the
 * single newTemplateId.
 */
public class MergeConnectedSystemTemplateMigrationDelegate {
  private final Set<String> templateIdsToMerge;
  private final String newTemplateId;

  public MergeConnectedSystemTemplateMigrationDelegate(Set<String> templateIdsToMerge, String newTemplateId) {
    this.templateIdsToMerge = templateIdsToMerge;
    this.newTemplateId = newTemplateId;
  }

  /**
   * For any set of ConnectedSystemData, if the templateId is one of the provided
   * templateIdsToMerge, overwrite the templateId with the newTemplateId.
   * All other ConnectedSystemData will have no change.
   */
  public ConnectedSystemData migrate(ConnectedSystemData connectedSystemData) {
    final String currentTemplateId = connectedSystemData.getConnectedSystemTemplateId();
    // The new id is not in the merge sets used here, so a migrated record is left alone on a
    // rerun.
    if (templateIdsToMerge.contains(currentTemplateId)) {
      connectedSystemData.setConnectedSystemTemplateId(newTemplateId);
    }

    return connectedSystemData;
  }
}
