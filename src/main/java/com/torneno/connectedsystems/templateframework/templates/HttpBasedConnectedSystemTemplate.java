/*
 * Abstract base for LegacyConnectedSystemTemplate implementations that reject configuration,
 * execution, connection testing and connected-system key lookup. Each of these four overrides
 * throws UnsupportedOperationException with the same message. Subclasses such as the HTTP and
 * OpenAPI templates supply only getInfo. Callers may use them for template metadata, but any call
 * that routes descriptor building, execution or connection tests through them fails at once.
 */
package com.torneno.connectedsystems.templateframework.templates;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;

import java.util.Set;

public abstract class HttpBasedConnectedSystemTemplate implements LegacyConnectedSystemTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(final ConfigurationDescriptor configurationDescriptor,
                                                              final PropertyPath updatedProperty,
                                                              final ExecutionContext executionContext) {
        // This throws on every call, so no configuration descriptor is ever built by these
        // templates.
        throw new UnsupportedOperationException("Not part of the template framework");
    }

    @Override
    public IntegrationResponse execute(final ConfigurationDescriptor configurationDescriptor,
                                       final ExecutionContext executionContext) {
        // Execution is rejected in the same way, so no integration response is produced here.
        throw new UnsupportedOperationException("Not part of the template framework");
    }

    @Override
    public TestConnectionResult testConnection(final ConfigurationDescriptor configurationDescriptor,
                                               final ExecutionContext executionContext) {
        throw new UnsupportedOperationException("Not part of the template framework");
    }

    /**
     * This throws as well, so these templates expose no connected system keys through this
     * interface.
     */
    @Override
    public Set<String> getConnectedSystemKeys() {
        throw new UnsupportedOperationException("Not part of the template framework");
    }
}
