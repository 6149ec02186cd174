package com.talsatra.connectedsystems.simplified.sdk.oauth;

import com.talsatra.connectedsystems.simplified.sdk.SimpleConnectedSystemTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;

/**
 * Simplified alternative to {@link OAuthConnectedSystemTemplate} allowing implementors to provide
 * the OAuth configuration from a {@link SimpleConfiguration} instead of a {@link ConfigurationDescriptor}.
 */
public abstract class SimpleOAuthConnectedSystemTemplate
		extends SimpleConnectedSystemTemplate
		implements OAuthConnectedSystemTemplate {

	/**
	 * Provides the OAuth configuration for this connected system.
	 *
	 * @param config the simple configuration to get the OAuth configuration from
	 * @return an instance of the OAuth configuration info
	 */
	protected abstract OAuthConfigurationData getOAuthConfiguration(SimpleConfiguration config);

	/**
	 * Wraps the configuration descriptor in a {@link SimpleConfiguration} and delegates to
	 * {@link #getOAuthConfiguration(SimpleConfiguration)}.
	 *
	 * @param configurationDescriptor config descriptor used to instantiate a SimpleConfiguration, that is passed into {@link #getOAuthConfiguration(SimpleConfiguration)}
	 * @return an instance of the OAuth configuration info
	 */
	public OAuthConfigurationData getOAuthConfiguration(ConfigurationDescriptor configurationDescriptor) {
		// This interface method receives only the descriptor, so there is no execution context to
		// pass on and both trailing arguments are null. Overrides of the abstract method should
		// work from the descriptor's values alone and not expect anything in the configuration
		// that would come from an execution context.
		return getOAuthConfiguration(SimpleConfiguration.from(configurationDescriptor, null, null));
	}

}
