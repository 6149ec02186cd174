/*
 * Builds the PluginConfiguration handed to a plugin template. With a template id it returns a
 * per-template lookup object that shares the plugin settings store, the custom server
 * configuration and the RPA internal name supplier. With no template id it returns a stub that
 * refuses every lookup.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.PluginConfiguration;
import com.torneno.connectedsystems.contracts.CustomConfiguration;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemPluginsConfiguration;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.rpa.config.RpaInternalNameSupplier;

public class PluginConfigurationFactoryImpl implements PluginConfigurationFactory {

    private final ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration;
    private final CustomConfiguration customConfiguration;
    private final RpaInternalNameSupplier rpaInternalNameSupplier;

    public PluginConfigurationFactoryImpl(
            ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration,
            CustomConfiguration customConfiguration,
            RpaInternalNameSupplier rpaInternalNameSupplier) {
        this.connectedSystemPluginsConfiguration = connectedSystemPluginsConfiguration;
        this.customConfiguration = customConfiguration;
        this.rpaInternalNameSupplier = rpaInternalNameSupplier;
    }

    @Override
    public PluginConfiguration getConfiguration(String templateId) {
        // A null or empty id yields a PluginConfiguration whose getProperty throws
        // UnsupportedOperationException for any key. The caller gets an error on its first lookup
        // instead of a value.
        if (Strings.isNullOrEmpty(templateId)) {
            return key -> {
                throw new UnsupportedOperationException("Plugin configuration not accessible.");
            };
        }
        // Each call creates a new instance. The three collaborators are the same objects every
        // time; only the template id differs.
        return new PluginConfigurationImpl(
                connectedSystemPluginsConfiguration,
                customConfiguration,
                templateId,
                rpaInternalNameSupplier);
    }
}
