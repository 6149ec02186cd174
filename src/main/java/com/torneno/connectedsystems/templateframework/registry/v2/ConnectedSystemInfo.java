/*
 * Holds a connected system's localized name, localized description and logo settings, set once
 * through the nested builder and read through getters; the registry returns these from
 * getLatestConnectedSystemTemplateInfoMap, keyed by template string id.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

public final class ConnectedSystemInfo {
    private final String localizedName;
    private final String localizedDescription;
    private final CstLogoInfo cstLogoInfo;

    private ConnectedSystemInfo(ConnectedSystemInfoBuilder builder) {
        this.localizedName = builder.localizedName;
        this.localizedDescription = builder.localizedDescription;
        this.cstLogoInfo = builder.cstLogoInfo;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getLocalizedDescription() {
        return localizedDescription;
    }

    public CstLogoInfo getCstLogoInfo() {
        return cstLogoInfo;
    }

    public static ConnectedSystemInfoBuilder builder() {
        return new ConnectedSystemInfoBuilder();
    }

    public static class ConnectedSystemInfoBuilder {
        private String localizedName;
        private String localizedDescription;
        /**
         * Each builder starts with its own empty CstLogoInfo, so getCstLogoInfo is non-null unless
         * null is passed to cstLogoInfo(). The built object keeps this same mutable instance
         * rather than a copy, so later setter calls on it show through.
         */
        private CstLogoInfo cstLogoInfo = new CstLogoInfo();

        public ConnectedSystemInfoBuilder localizedName(String localizedName) {
            this.localizedName = localizedName;
            return this;
        }

        public ConnectedSystemInfoBuilder localizedDescription(String localizedDescription) {
            this.localizedDescription = localizedDescription;
            return this;
        }

        public ConnectedSystemInfoBuilder cstLogoInfo(CstLogoInfo cstLogoInfo) {
            this.cstLogoInfo = cstLogoInfo;
            return this;
        }

        public ConnectedSystemInfo build() {
            return new ConnectedSystemInfo(this);
        }
    }
}
