/*
 * Resolves the OAuth configuration for a connected system by choosing one of two injected
 * resolvers from its integration type. Plugin-based types go to the CST resolver and every other
 * type goes to the HTTP resolver. Holds no state beyond the two delegates.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.OutboundIntegrationDefinitionModule;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;

public class CompositeOAuthConfigurationResolver implements OAuthConfigurationResolver {
    private final CstOAuthConfigurationResolver cstOAuthConfigurationResolver;
    private final HttpOAuthConfigurationResolver httpOAuthConfigurationResolver;

    public CompositeOAuthConfigurationResolver(
        HttpOAuthConfigurationResolver httpOAuthConfigurationResolver,
        CstOAuthConfigurationResolver cstOAuthConfigurationResolver
    ) {
        this.httpOAuthConfigurationResolver = httpOAuthConfigurationResolver;
        this.cstOAuthConfigurationResolver = cstOAuthConfigurationResolver;
    }

    @Override
    public OAuthConfiguration resolve(final ConnectedSystem connectedSystem) {
        // The check uses only the integration type. Whatever the chosen resolver returns, null
        // included, is passed back unchanged.
        if (OutboundIntegrationDefinitionModule.isIntegrationTypePluginBased(connectedSystem.getIntegrationType())) {
            return cstOAuthConfigurationResolver.resolve(connectedSystem);
        } else {
            return httpOAuthConfigurationResolver.resolve(connectedSystem);
        }
    }
}
