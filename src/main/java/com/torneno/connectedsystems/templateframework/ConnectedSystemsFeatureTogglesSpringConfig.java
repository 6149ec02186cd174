/*
 * Builds the ConnectedSystemFeatureToggles bean from the platform FeatureToggles and the plugins
 * configuration. The plugins configuration is optional, so the field stays null when no such bean
 * exists, and that null is passed to the constructor as is.
 */
package com.torneno.connectedsystems.templateframework;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureTogglesImpl;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemPluginsConfiguration;
import com.torneno.core.configuration.FeatureToggles;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

public class ConnectedSystemsFeatureTogglesSpringConfig {
    @Autowired(required = false)
    private ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration;

    @Autowired
    FeatureToggles featureToggles;

    @Bean
    public ConnectedSystemFeatureToggles connectedSystemFeatureToggles() {
        return new ConnectedSystemFeatureTogglesImpl(featureToggles, connectedSystemPluginsConfiguration);
    }
}
