/*
 * Registers one bean for each of the two OSGi discovery strategy types, each returning its
 * Null-named implementation class, so any bean that injects either strategy type by type resolves
 * to these instances.
 */
package com.torneno.connectedsystems.templateframework;

import com.torneno.connectedsystems.templateframework.osgi.NullOsgiDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.OsgiDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.NullOsgiMultiAuthDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemsTemplateFrameworkShimSpringConfig {

    @Bean
    public OsgiDiscoveryStrategy osgiDiscoveryStrategy() {
        return new NullOsgiDiscoveryStrategy();
    }

    /**
     * Kept as a separate bean because the multi-auth strategy is a distinct type, and each
     * injected type needs its own bean.
     */
    @Bean
    public OsgiMultiAuthDiscoveryStrategy osgiMultiAuthDiscoveryStrategy() {
        return new NullOsgiMultiAuthDiscoveryStrategy();
    }
}
