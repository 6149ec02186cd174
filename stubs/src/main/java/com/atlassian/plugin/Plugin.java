// Stand-in for the platform: the host's plug-in framework.
package com.atlassian.plugin;

import java.io.InputStream;
import java.net.URL;

/**
 * An installed plug-in: its key, and the class loader its classes and resources come from.
 */
public interface Plugin {
    String getKey();

    <T> Class<T> loadClass(String clazz, Class<?> callingClass) throws ClassNotFoundException;

    ClassLoader getClassLoader();

    URL getResource(String path);

    InputStream getResourceAsStream(String name);
}
