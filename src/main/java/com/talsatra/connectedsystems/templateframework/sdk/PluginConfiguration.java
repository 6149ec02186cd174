package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * Gives a template read access to the configuration properties of the plug-in that provides it.
 */
@FunctionalInterface
public interface PluginConfiguration {

    /**
     * @param key the property key
     * @return the property value, or null when the property is not set
     */
    Object getProperty(String key);
}
