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

  /** The texts of the expression functions (the binary unit names: B, KB, MB, GB, TB). */
  public static java.util.ResourceBundle getPreparedBundle() {
    return new java.util.ListResourceBundle() {
      @Override
      protected Object[][] getContents() {
        return new Object[][] {{"unit.0", "B"}, {"unit.1", "KB"}, {"unit.2", "MB"}, {"unit.3", "GB"}, {"unit.4", "TB"}};
      }
    };
  }

  public SettingsProvider getSettingsProvider() {
    return () -> System.getProperty("suite.baseUri", "http://localhost:" + System.getProperty("port", "8080") + "/suite");
  }
}
