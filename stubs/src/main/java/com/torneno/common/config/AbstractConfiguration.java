// Stand-in for the platform: the host's configuration files.
package com.torneno.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings under one prefix, read from the stand-in's settings file (platform.properties on the
 * class path). With system overrides allowed, -D{prefix}.{key}=value wins over the file.
 */
public abstract class AbstractConfiguration {
    static final String SETTINGS_RESOURCE = "platform.properties";
    private static final Properties SETTINGS = load();

    private final String prefix;
    private final boolean systemOverrides;

    protected AbstractConfiguration(String prefix, boolean systemOverrides) {
        this.prefix = prefix;
        this.systemOverrides = systemOverrides;
    }

    /**
     * Null when the key is not set.
     */
    protected String getString(String key) {
        String name = prefix + "." + key;
        String value = systemOverrides ? System.getProperty(name) : null;
        return value != null ? value : SETTINGS.getProperty(name);
    }

    protected int getInt(String key, int defaultValue) {
        String value = getString(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = AbstractConfiguration.class.getClassLoader().getResourceAsStream(SETTINGS_RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
