/*
 * Carries a template's localized name and description, set once through the nested builder, and
 * converts them into an ImmutableDictionary for use as a typed value.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class ConnectedSystemTemplateInfo {
    private final String localizedName;
    private final String localizedDescription;

    private ConnectedSystemTemplateInfo(ConnectedSystemTemplateInfoBuilder builder) {
        this.localizedName = builder.localizedName;
        this.localizedDescription = builder.localizedDescription;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getLocalizedDescription() {
        return localizedDescription;
    }

    public ImmutableDictionary toImmutableDictionary() {
        // Keys and values are paired by position, so "name" gets the localized name and
        // "description" the localized description, each wrapped as a STRING-typed Value; adding a
        // field means extending both arrays in the same order.
        return new ImmutableDictionary(new String[]{"name", "description"}, new Value[]{
                Type.STRING.valueOf(localizedName),
                Type.STRING.valueOf(localizedDescription)}
                );
    }

    public static ConnectedSystemTemplateInfoBuilder builder() {
        return new ConnectedSystemTemplateInfoBuilder();
    }

    public static class ConnectedSystemTemplateInfoBuilder {
        private String localizedName;
        private String localizedDescription;

        public ConnectedSystemTemplateInfoBuilder localizedName(String localizedName) {
            this.localizedName = localizedName;
            return this;
        }

        public ConnectedSystemTemplateInfoBuilder localizedDescription(String localizedDescription) {
            this.localizedDescription = localizedDescription;
            return this;
        }

        /**
         * Builder fields that were never set stay null in the built object.
         */
        public ConnectedSystemTemplateInfo build() {
            return new ConnectedSystemTemplateInfo(this);
        }
    }
}
