package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;

/**
 * <p/>
 * Defines a shared set of methods that can be used to implement a connected system template.
 * This is meant to be used with other service interfaces, such as {@link TestableConnectedSystemTemplate}.
 */
public interface ConnectedSystemTemplate {

    /**
     * Returns a {@link ConfigurationDescriptor} containing the field structure and values for
     * a connected system template.
     *
     * @param configuration The existing configuration to use for calculating the new
     *                      configuration descriptor.
     * @param path          Metadata describing the location of the ConfigurationDescriptor that
     *                      has changed.
     * @param context       Metadata including user and locale info.
     * @return A ConfigurationDescriptor with field structure and value
     */
    ConfigurationDescriptor getConfigurationDescriptor(
        final ConfigurationDescriptor configuration,
        final PropertyPath path,
        final ExecutionContext context);
}
