/*
 * Resolves OAuth settings for HTTP connected systems. It fills the base configuration, which holds
 * the system's name and UUID, from the auth-details dictionary, and it does no encryption of its
 * own.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.core.data.Dictionary;

public class HttpOAuthConfigurationResolver extends OAuthConfigurationResolverBase {

    @Override
    public OAuthConfiguration resolve(ConnectedSystem connectedSystem) {

        OAuthConfiguration config = super.resolve(connectedSystem);
        Dictionary oauthConfigDictionary = (Dictionary)ConnectedSystemAuthUtil.getAuthDetailsFromCS(connectedSystem).getValue();
        OAuthConfiguration configData = createConfigFromDictionary(config, oauthConfigDictionary);
        return configData;
    }

}
