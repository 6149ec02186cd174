package com.torneno.connectedsystems.templateframework.osgi;

import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DynamicDiscoveryStrategy;

/**
 * Discovery driven by the plugin module lifecycle. Module descriptors call these hooks from their
 * enabled and disabled methods.
 */
public interface OsgiDiscoveryStrategy extends DynamicDiscoveryStrategy {
    /**
     * Called when a module is enabled.
     *
     * @param moduleDescriptor
     */
    void onModuleEnabled(ConnectedSystemTemplateModuleDescriptor moduleDescriptor);

    /**
     * Called when a module is disabled.
     *
     * @param moduleDescriptor
     */
    void onModuleDisabled(ConnectedSystemTemplateModuleDescriptor moduleDescriptor);
}
