// Stand-in for the platform: hands out one shared instance of each configuration class.
package com.torneno.suite.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigurationFactory {
  private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

  private ConfigurationFactory() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T getConfiguration(Class<T> type) {
    return (T) CONFIGURATIONS.computeIfAbsent(type, t -> {
      try {
        return t.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create configuration " + t.getName(), e);
      }
    });
  }
}
