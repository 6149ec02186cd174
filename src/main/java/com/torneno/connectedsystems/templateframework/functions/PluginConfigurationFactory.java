/*
 * Declares a factory that supplies the plugin configuration for a given user context UUID.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.PluginConfiguration;

public interface PluginConfigurationFactory {
   public PluginConfiguration getConfiguration(String userContextUuid);
}
