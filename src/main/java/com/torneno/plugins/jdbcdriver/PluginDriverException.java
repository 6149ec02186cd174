package com.torneno.plugins.jdbcdriver;

/**
 * A JDBC driver plugin could not give a data source. The localizer key and its parameters name
 * the reason in the jdbc template's bundle (errors.message.[key]).
 */
public class PluginDriverException extends Exception {
  private final String localizerKey;
  private final Object[] parameters;

  public PluginDriverException(String localizerKey, Throwable cause, Object... parameters) {
    super(localizerKey, cause);
    this.localizerKey = localizerKey;
    this.parameters = parameters;
  }

  public String getLocalizerKey() {
    return localizerKey;
  }

  public Object[] getParameters() {
    return parameters;
  }
}
