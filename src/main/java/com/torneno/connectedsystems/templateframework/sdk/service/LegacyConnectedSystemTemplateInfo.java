package com.torneno.connectedsystems.templateframework.sdk.service;

import java.util.List;

/**
 * {@code LegacyConnectedSystemTemplateInfo} contains the logo paths as well as the names for the service in
 * Designer.
 */
public class LegacyConnectedSystemTemplateInfo {
    private final String serviceName;
    private final String displayName;
    private final String description;
    private final List<String> logoPathsList;

    /**
     * @param serviceName   the user-facing name for the service.
     * @param displayName   the display name of the connected system that will appear in application designer UIs
     * @param description   the short description of the connected system that will appear in application designer UIs
     * @param logoPathsList the list of paths to logo assets
     */
    public LegacyConnectedSystemTemplateInfo(String serviceName, String displayName, String description, List<String> logoPathsList) {

        this.serviceName = serviceName;
        this.displayName = displayName;
        this.description = description;
        // The list is stored as given, not copied, and getLogoPathsList returns it unchanged.
        // Changes made through either reference are visible here.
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
