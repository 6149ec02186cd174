// Stand-in for the platform: the host's settings (feature toggles, plug-in configuration, proxy,
// encryption key, content folder), read from platform.properties and overridable with -Dkey=value.
package com.torneno.suite.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class HostSettings {
  private static final Properties SETTINGS = load();

  private HostSettings() {
  }

  public static String get(String key) {
    return System.getProperty(key, SETTINGS.getProperty(key));
  }

  public static String get(String key, String defaultValue) {
    String value = get(key);
    return value == null ? defaultValue : value;
  }

  public static boolean getBoolean(String key) {
    return Boolean.parseBoolean(get(key));
  }

  private static Properties load() {
    Properties properties = new Properties();
    try (InputStream in = HostSettings.class.getResourceAsStream("/platform.properties")) {
      if (in != null) {
        properties.load(in);
      }
      // Published as system properties (a -D setting wins), for the code that reads its settings there.
      properties.forEach(System.getProperties()::putIfAbsent);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return properties;
  }
}
