/*
 * Extends the v2 connected system template with a single method that derives OAuth configuration
 * data from a connected system's configuration descriptor.
 */
package com.torneno.connectedsystems.templateframework.sdk.service.v2.oauth;

import com.torneno.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.sdk.service.v2.ConnectedSystemTemplate;

/**
 * A connected system template that provides OAuth configuration.
 */
public interface OAuthConnectedSystemTemplate extends ConnectedSystemTemplate {

    OAuthConfigurationData getOAuthConfiguration(ConfigurationDescriptor config);
}
