// Stand-in for the platform: the environment expressions are evaluated in; its settings come from
// the host's settings (suite.baseUri, default http://localhost:8080/suite).
package com.torneno.core.expr.portable.environment;

public class EvaluationEnvironment {
  private static final EvaluationEnvironment INSTANCE = new EvaluationEnvironment();

  public interface SettingsProvider {
    String getSuiteBaseUri();
  }

  public static EvaluationEnvironment get() {
    return INSTANCE;
  }

  public SettingsProvider getSettingsProvider() {
    return () -> System.getProperty("suite.baseUri", "http://localhost:" + System.getProperty("port", "8080") + "/suite");
  }
}
