// Stand-in for the platform: the host's plug-in framework.
package com.atlassian.plugin;

/**
 * Thrown when a plug-in's module XML cannot be read.
 */
public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
