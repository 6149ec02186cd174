/*
 * Holds the service name, display name, description and logo paths that describe a legacy
 * connected system template, as returned by LegacyConnectedSystemTemplate.getInfo. Every field is
 * final and is set only in the constructor.
 */
package com.torneno.connectedsystems.templateframework.legacy;

import java.util.List;

public class LegacyConnectedSystemTemplateInfo {
  private final String serviceName;
  private final String displayName;
  private final String description;
  /**
   * The list is stored and returned as the same reference, so later changes to the caller's list
   * show through getLogoPathsList.
   */
  private final List<String> logoPathsList;

  public LegacyConnectedSystemTemplateInfo(
    String serviceName,
    String displayName,
    String description,
    List<String> logoPathsList
  ) {
    this.serviceName = serviceName;
    this.displayName = displayName;
    this.description = description;
    this.logoPathsList = logoPathsList;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getLogoPathsList() {
    return logoPathsList;
  }
}
