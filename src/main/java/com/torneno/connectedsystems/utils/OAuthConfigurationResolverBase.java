/*
 * Provides the shared first step of OAuth resolution: resolve creates a fresh configuration
 * holding only the connected system's name and UUID, which subclasses call first and then fill in.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.core.data.Dictionary;

public abstract class OAuthConfigurationResolverBase implements OAuthConfigurationResolver
{
    @Override
    public OAuthConfiguration resolve(ConnectedSystem connectedSystem) {
        OAuthConfiguration oAuthConfiguration = new OAuthConfiguration();
        oAuthConfiguration.setCsName(connectedSystem.getName());
        oAuthConfiguration.setCsUuid(connectedSystem.getUuid());
        return oAuthConfiguration;
    }

    /**
     * Fills the given configuration in place and returns it. clientSecret is taken as the raw
     * String inside its value, while the other four fields use the value's toString form.
     */
    public static OAuthConfiguration createConfigFromDictionary(OAuthConfiguration oAuthConfiguration, Dictionary
            oauthConfigDictionary)
    {
        oAuthConfiguration.setClientId(oauthConfigDictionary.getValue("clientId").toString());
        oAuthConfiguration.setClientSecret((String)oauthConfigDictionary.getValue("clientSecret").getValue()
        );
        oAuthConfiguration.setTokenRequestUrl(oauthConfigDictionary.getValue("tokenUrl").toString());
        oAuthConfiguration.setAuthorizationUrl(oauthConfigDictionary.getValue("authUrl").toString());
        oAuthConfiguration.setScope(oauthConfigDictionary.getValue("scope").toString());
        return oAuthConfiguration;
    }
}
