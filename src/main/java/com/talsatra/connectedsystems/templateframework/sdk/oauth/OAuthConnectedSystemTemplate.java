package com.talsatra.connectedsystems.templateframework.sdk.oauth;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;

/**
 * A connected system template that also supplies, per descriptor, the data needed to run the OAuth
 * flow against its system.
 */
public interface OAuthConnectedSystemTemplate extends ConnectedSystemTemplate {
	/**
	 * Provides the data required to do the OAuth flow against the system.
	 * @param configList the provided descriptor
	 * @return the OAuth configuration data
	 */
	OAuthConfigurationData getOAuthConfiguration(ConfigurationDescriptor configList);
}
