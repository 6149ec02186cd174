package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;

/**
 * A template that can read and write data to an external system.
 */
public interface IntegrationTemplate {

    /**
     * Returns a {@link ConfigurationDescriptor} containing the field structure and values for
     * an integration template.
     *
     * @param configuration      A descriptor that contains configuration values.
     * @param exportedDescriptor A {@link ConfigurationDescriptor} with field structure and values
     *                           of the integration.
     * @param path               Metadata describing the location of the ConfigurationDescriptor that
     *                           has changed.
     * @param context            Metadata including user and locale info.
     * @return A ConfigurationDescriptor with field structure and value
     */
    ConfigurationDescriptor getConfigurationDescriptor(final ConfigurationDescriptor configuration,
                                                       final ConfigurationDescriptor exportedDescriptor,
                                                       final PropertyPath path,
                                                       final ExecutionContext context);
    /**
     * Returns an {@link IntegrationResponse} which can include results, errors, or warnings.
     * <p>
     * Errors and warnings should include details on whether the integration executed successfully
     * or not, the reason for failure, and suggestions for remediation.
     * </p>
     *
     * @param config         A descriptor that contains configuration values.
     * @param integrationRpr A descriptor that represents the integration at runtime, as built by
     *                       {@link #getConfigurationDescriptor(ConfigurationDescriptor, ConfigurationDescriptor, PropertyPath, ExecutionContext)}
     * @param context        Metadata including user and locale info.
     * @return The results/errors/warnings/etc for the integration.
     */
    IntegrationResponse execute(final ConfigurationDescriptor config,
                                final ConfigurationDescriptor integrationRpr,
                                final ExecutionContext context);

}
