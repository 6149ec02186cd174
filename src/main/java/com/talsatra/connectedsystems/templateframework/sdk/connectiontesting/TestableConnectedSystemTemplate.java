package com.talsatra.connectedsystems.templateframework.sdk.connectiontesting;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;

/**
 * <p/>
 * A connected system template that can also test its connection.
 */
public interface TestableConnectedSystemTemplate extends ConnectedSystemTemplate {

    /**
     * Tests the connection for a connected system template with the specified configuration.
     * <p/>
     * Diagnostic information for a test failure can be provided
     * through the {@link TestConnectionResult} return value
     *
     * @param configuration The configuration descriptor of the connected system wrapping
     *                      this template.
     * @param context       Metadata including user and locale info.
     * @return The {@link TestConnectionResult} value.
     * @see com.talsatra.connectedsystems.templateframework.sdk.connectiontesting
     */
    TestConnectionResult testConnection(final ConfigurationDescriptor configuration,
                                        final ExecutionContext context);
}
