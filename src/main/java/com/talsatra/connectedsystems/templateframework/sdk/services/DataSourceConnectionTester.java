package com.talsatra.connectedsystems.templateframework.sdk.services;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;

/**
 * Tests a connection to a data source. Each method returns null or an empty string when the
 * connection succeeds, otherwise the name of the error that occurred.
 */
public interface DataSourceConnectionTester {

    String testConnection(String connectionUrl, String username, String password, String dbDisplayName, String properties);

    String testConnection(String connectionUrl, String dbDisplayName, String properties,
                          OAuthConfigurationData oAuthConfigurationData, String accessTokenPropertyKey,
                          boolean includeScope, String tokenRequestAdditionalParams);
}
