package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;

/**
 * Maps a connected system to its OAuth client, endpoint and scope settings; implementations differ
 * in where they read them.
 */
public interface OAuthConfigurationResolver {

    /**
     * Resolves the provided ConnectedSystem to retrieve the OAuth configuration.
     *
     * @param connectedSystem The ConnectedSystem for which the configuration needs to be resolved.
     * @return The OAuthConfiguration for the provided ConnectedSystem.
     */
    OAuthConfiguration resolve(ConnectedSystem connectedSystem);
}
