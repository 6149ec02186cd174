package com.torneno.connectedsystems.templateframework.sdk.service;

import com.torneno.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.connectedsystems.templateframework.sdk.diagnostic.TestConnectionResult;

import java.util.Locale;
import java.util.Set;

/**
 * A Connected System Template, consisting of:
 * <ul>
 * <li>A {@link LegacyConnectedSystemTemplateInfo} object containing information about the Template.</li>
 * <li>A {@link ConfigurationDescriptor} describing the configuration of the Template.</li>
 * <li>An {@link #execute(ConfigurationDescriptor configuration, ExecutionContext executionContext)} method which
 *      implements the Integration. The method returns an {@link IntegrationResponse} object
 *      with a map of return values.</li>
 * <li>A {@link #testConnection(ConfigurationDescriptor configuration, ExecutionContext executionContext)} method to
 *      test if the configuration is valid</li>
 * </ul>
 */
public interface LegacyConnectedSystemTemplate {

    /**
     * Gets the LegacyConnectedSystemTemplateInfo object containing information to be displayed in end user UIs.
     *
     * @param desiredLocale the user's desired Locale from the web application
     * @return a LegacyConnectedSystemTemplateInfo object representing the information which populate end user UIs
     */
    LegacyConnectedSystemTemplateInfo getInfo(Locale desiredLocale);

    /**
     * Provides a way to dynamically update a Configuration Descriptor based on the current state of the Configuration Descriptor and the
     * PropertyPath provided from when a customized Configuration Descriptor Property's value is changed.
     *
     * @param currentConfiguration     the configuration currently saved in the Connected System
     * @param modifiedPropertyPath     the {@link PropertyPath} to the Configuration Descriptor Property representing the Property which has
     *                                 had its value changed.
     * @param executionContext         the execution context in which a Connected System instance is executing the connected
     *                                 system template.
     * @return a configuration descriptor representing a pre-populated or new Configuration Descriptor Properties
     */
    ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfiguration,
                                                       PropertyPath modifiedPropertyPath,
                                                       ExecutionContext executionContext);

    /**
     * Executes the Integration using the given configuration.
     *
     * @param configuration            the configuration of the Connected System
     * @param executionContext         the execution context in which a Connected System instance is executing the connected
     *                                 system template.
     * @return the response of the execution, including the result and any failures.
     */
    IntegrationResponse execute(ConfigurationDescriptor configuration,
                                ExecutionContext executionContext);

    /**
     * Tests whether the configuration is properly set up.
     *
     * @param configuration    the configuration saved from the Designers Interface
     * @param executionContext the execution context in which a Connected System instance is executing the connected
     *                         system template.
     * @return the result of testing a connection
     */
    TestConnectionResult testConnection(ConfigurationDescriptor configuration,
                                        ExecutionContext executionContext);

    /**
     * Get the full set of ConnectedSystemTemplate keys
     * @return set of ConnectedSystemTemplate keys
     */
    Set<String> getConnectedSystemKeys();
}
