/*
 * Answers a plugin's property lookups for one template id. Two reserved keys are served from
 * dedicated sources, and every other key goes to the shared plugin configuration store, scoped by
 * that template id.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.PluginConfiguration;
import com.torneno.connectedsystems.contracts.CustomConfiguration;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemPluginsConfiguration;
import com.torneno.rpa.config.RpaInternalNameSupplier;

public class PluginConfigurationImpl implements PluginConfiguration {
    /**
     * These reserved keys are checked before the per-template store, so a template property stored
     * under either name is never returned.
     */
    private static final String HOST_AND_PORT = "hostAndPort";
    private static final String RPA_INTERNAL_ADDRESS = "rpa.internal.addr";

    private final ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration;
    private final CustomConfiguration customConfiguration;
    private final String templateId;
    private final RpaInternalNameSupplier rpaInternalNameSupplier;

    public PluginConfigurationImpl(
            ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration,
            CustomConfiguration customConfiguration,
            String templateId,
            RpaInternalNameSupplier rpaInternalNameSupplier) {
        this.connectedSystemPluginsConfiguration = connectedSystemPluginsConfiguration;
        this.customConfiguration = customConfiguration;
        this.templateId = templateId;
        this.rpaInternalNameSupplier = rpaInternalNameSupplier;
    }

    @Override
    public Object getProperty(final String key) {
        // Keys are matched in a fixed order: hostAndPort, then rpa.internal.addr, then the store.
        // Calling equals on the constant means a null key does not throw here and falls through to
        // the store lookup.
        if (HOST_AND_PORT.equals(key)) {
            return customConfiguration.getServerAndPort();
        } else if (RPA_INTERNAL_ADDRESS.equals(key)) {
            return rpaInternalNameSupplier.get();
        }
        // Any other key, for example "apiKey", is looked up as the pair (templateId, "apiKey").
        // What comes back for an absent key is decided by ConnectedSystemPluginsConfiguration.
        return connectedSystemPluginsConfiguration.getProperty(templateId, key);
    }
}
