/*
 * Immutable pair of an integration template's localized name and description, created through the
 * nested builder; the registry's getIntegrationTemplateInfoMap returns one per template version.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

public final class IntegrationTemplateInfo {
    private final String localizedName;
    private final String localizedDescription;

    private IntegrationTemplateInfo(String localizedName, String localizedDescription) {
        this.localizedName = localizedName;
        this.localizedDescription = localizedDescription;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getLocalizedDescription() {
        return localizedDescription;
    }

    public IntegrationTemplateInfoBuilder toBuilder() {
        // Seeds a new builder with both current values, so a caller can change one field and build
        // a new instance while this one stays unchanged.
        return IntegrationTemplateInfo.builder()
                .localizedName(localizedName)
                .localizedDescription(localizedDescription);
    }

    public static IntegrationTemplateInfoBuilder builder() {
        return new IntegrationTemplateInfoBuilder();
    }

    public static class IntegrationTemplateInfoBuilder {
        private String localizedName;
        private String localizedDescription;

        public IntegrationTemplateInfoBuilder localizedName(String localizedName) {
            this.localizedName = localizedName;
            return this;
        }

        public IntegrationTemplateInfoBuilder localizedDescription(String localizedDescription) {
            this.localizedDescription = localizedDescription;
            return this;
        }

        public IntegrationTemplateInfo build() {
            // Fields never set on the builder become null.
            return new IntegrationTemplateInfo(localizedName, localizedDescription);
        }
    }
}
