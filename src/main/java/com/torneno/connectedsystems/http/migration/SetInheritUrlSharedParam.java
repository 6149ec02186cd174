/*
 * Adds isInheritedUrlOptionSelected with the value false to the shared config parameters of
 * HTTP-based outbound integrations that lack it. Other integration types pass through unchanged,
 * and content that is not an integration is rejected.
 */
package com.torneno.connectedsystems.http.migration;

import com.torneno.connectedsystems.OutboundIntegrationDefinitionModule;
import com.torneno.core.Constants;
import com.torneno.migration.Migration;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

import java.util.Map;

/**
 * Adds the isInheritedUrlOptionSelected shared param
 */
public class SetInheritUrlSharedParam implements Migration{
    public static final String MIGRATION_NAME = "SetInheritUrlSharedParam";
    /**
     * Used as the map key, so lookups depend on TypedValue equality with the keys already stored.
     */
    private static final TypedValue IS_INHERIT_URL_OPTION_SELECTED_TV = new TypedValue(TalsatraTypeLong.STRING, "isInheritedUrlOptionSelected");

    public void migrate(Content content) {
        if (content instanceof OutboundIntegration) {
            OutboundIntegration oi = (OutboundIntegration) content;
            //Only add variable for HTTP-based integrations
            if (OutboundIntegrationDefinitionModule.isIntegrationTypeHttpBased(oi.getIntegrationType())) {
                // The map taken from the shared parameters is changed in place, then wrapped in a
                // new dictionary value and stored through the setter.
                Map<TypedValue, TypedValue> Parameters = (Map<TypedValue, TypedValue>) oi.getSharedConfigParameters().getValue();
                TypedValue value = Parameters.get(IS_INHERIT_URL_OPTION_SELECTED_TV);
                // An existing entry is left alone whatever its value, so running the migration a
                // second time changes nothing.
                if (value == null) {
                    Parameters.put(IS_INHERIT_URL_OPTION_SELECTED_TV, new TypedValue(TalsatraTypeLong.BOOLEAN, Constants.BOOLEAN_FALSE));
                    oi.setSharedConfigParameters(new TypedValue(TalsatraTypeLong.DICTIONARY, Parameters));
                }
            }
        } else {
            throw new IllegalArgumentException("Object must be an integration");
        }
    }

    public String getName() {
        return MIGRATION_NAME;
    }

}
