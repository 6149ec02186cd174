/*
 * Reads single values from the shared configuration parameters stored on connected systems,
 * connected-system definitions and outbound integrations. Each public method picks a key, turns
 * the owner's typed shared parameters into an optional dictionary, then looks the key up, falling
 * back to a default. The overloads differ only in how they reach the parameters.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.type.cdt.ConnectedSystemDefinition;

import java.util.Optional;

public final class SharedParameterUtil
{
    private static final String BASE_URL = "baseUrl";
    private static final String IS_INHERITED_URL_OPTION_SELECTED = "isInheritedUrlOptionSelected";

    private SharedParameterUtil(){}

    /**
     * Returns null when the system has no shared dictionary or when the key lookup yields null.
     */
    public static String getBaseUrl(ConnectedSystem connectedSystem)
    {
        return getSharedConfigValue(connectedSystem, BASE_URL, null);
    }

    /**
     * @param connectedSystem object representing connected system
     * @return base url of the integration (if any); this can be null
     */
    public static String getBaseUrl(ConnectedSystemDefinition connectedSystem)
    {
        return getSharedConfigValue(connectedSystem, BASE_URL, null);
    }

    public static boolean isBaseUrlInherited(OutboundIntegration outboundIntegration)
    {
        // The default BOOLEAN_FALSE applies when there is no dictionary or no value, so this
        // returns true only when the stored value equals BOOLEAN_TRUE.
        return getSharedConfigValue(outboundIntegration, IS_INHERITED_URL_OPTION_SELECTED, Constants.BOOLEAN_FALSE).equals(Constants.BOOLEAN_TRUE);
    }

    private static <T> T getSharedConfigValue(ConnectedSystem connectedSystem, String key,  T defaultValue)
    {
        Optional<Dictionary> sharedParameters = getSharedConfigParameters(connectedSystem);
        return getSharedConfigValue(sharedParameters, key, defaultValue);
    }

    private static <T> T getSharedConfigValue(ConnectedSystemDefinition connectedSystem, String key,  T defaultValue)
    {
        Optional<Dictionary> sharedParameters = getSharedConfigParameters(connectedSystem);
        return getSharedConfigValue(sharedParameters, key, defaultValue);
    }

    private static <T> T getSharedConfigValue(OutboundIntegration outboundIntegration, String key,  T defaultValue)
    {
        Optional<Dictionary> sharedParameters = getSharedConfigParameters(outboundIntegration);
        return getSharedConfigValue(sharedParameters, key, defaultValue);
    }

    /**
     * Optional.map treats a null lookup result as empty, so the default applies both when the
     * dictionary is absent and when getAtKey returns null. The cast to T is unchecked and erased,
     * so a value of the wrong type fails only where the caller uses it; for example, a non-String
     * baseUrl fails on return from getBaseUrl.
     */
    private static <T> T getSharedConfigValue(Optional<Dictionary> sharedParameters, String key, T defaultValue)
    {
        return sharedParameters
                .map(dictionary -> (T)dictionary.getAtKey(key))
                .orElse(defaultValue);
    }

    private static Optional<Dictionary> getSharedConfigParameters(ConnectedSystem connectedSystem)
    {
        return Optional.ofNullable((Dictionary)API.typedValueToValue(connectedSystem.getSharedConfigParameters()).getValue());
    }

    private static Optional<Dictionary> getSharedConfigParameters(OutboundIntegration outboundIntegration)
    {
        return Optional.ofNullable((Dictionary)API.typedValueToValue(outboundIntegration.getSharedConfigParameters()).getValue());
    }

    private static Optional<Dictionary> getSharedConfigParameters(ConnectedSystemDefinition connectedSystemDefinition)
    {
        // Unlike the other two overloads, this one checks for a null Value from the conversion and
        // returns empty instead of calling getValue on it.
        Value sharedParameters = API.typedValueToValue(connectedSystemDefinition.getSharedParameters());
        if (sharedParameters == null)
        {
            return Optional.empty();
        }
        return Optional.ofNullable((Dictionary) sharedParameters.getValue());
    }
}
