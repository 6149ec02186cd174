// Stand-in for the platform: the host's configuration files.
package com.torneno.common.config;

import com.torneno.suite.host.HostSettings;

/**
 * Settings under one prefix, read from the host's settings (platform.properties, where a
 * -D{prefix}.{key}=value wins).
 */
public abstract class AbstractConfiguration {
    private final String prefix;

    /**
     * The host keeps a single settings source, so the flag makes no difference here.
     */
    protected AbstractConfiguration(String prefix, boolean flag) {
        this.prefix = prefix;
    }

    /**
     * Null when the key is not set.
     */
    protected String getString(String key) {
        return HostSettings.get(prefix + "." + key);
    }

    protected int getInt(String key, int defaultValue) {
        String value = getString(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}
