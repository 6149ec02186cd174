/*
 * Checks the form validation of PostgreSqlConnectedSystem by filling its fields and refreshing it
 * as the designer does after an edit to connectionUrl. A local ExecutionContext supplies US
 * locales, diagnostics off and a JDBC connection tester. The one test enters three invalid values,
 * reads each property's error list from the refreshed descriptor, and checks the default
 * authentication type.
 */
package com.torneno.connectedsystems.templates.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.torneno.rdbms.datasource.JdbcDataSourceConnectionTester;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The data-source connected systems' forms and connection tests against the machine's databases. */
class DataSourceConnectedSystemsTest {
  /**
   * Unlike TemplateTestContext, this context has no proxy data (null) and returns a new
   * JdbcDataSourceConnectionTester on each call.
   */
  private static final ExecutionContext CONTEXT = new ExecutionContext() {
    @Override public Locale getDesignerLocale() { return Locale.US; }
    @Override public Locale getExecutionLocale() { return Locale.US; }
    @Override public boolean isDiagnosticsEnabled() { return false; }
    @Override public boolean hasAccessToConnectedSystem() { return true; }
    @Override public ProxyConfigurationData getProxyConfigurationData() { return null; }
    @Override public Optional<String> getAccessToken() { return Optional.empty(); }
    @Override public int getAttemptNumber() { return 0; }
    @Override public DataSourceConnectionTester getDataSourceConnectionTester() { return new JdbcDataSourceConnectionTester(); }
  };

  private static ConfigurationDescriptor configure(DataSourceConnectedSystem template, Map<String, Object> values) {
    // The first call with nulls gives the blank form, on which the values are set before the
    // refresh.
    SimpleConfiguration configuration = SimpleConfiguration.from(template.getConfigurationDescriptor(null, null, CONTEXT), null, CONTEXT);
    values.forEach(configuration::setValue);
    // The refresh names connectionUrl as the edited path, yet the test expects errors on all three
    // fields from this one refresh.
    return template.getConfigurationDescriptor(configuration.toConfiguration(), new PropertyPath("connectionUrl"), CONTEXT);
  }

  private static List<String> errors(ConfigurationDescriptor descriptor, String key) {
    // Reads the validation messages stored on the state of the top-level property with this key.
    return descriptor.getRootState().getPropertyStateAtPath(new PropertyPath(key)).getErrors();
  }

  @Test
  void formValidatesUrlMaxConnectionsAndProperties() {
    ConfigurationDescriptor form = configure(new PostgreSqlConnectedSystem(),
        Map.of("connectionUrl", "jdbc:mysql://localhost/test", "maxConnections", 0, "properties", "ssl=true;;"));
    assertEquals(List.of("The URL must start with jdbc:postgresql:"), errors(form, "connectionUrl"));
    assertEquals(List.of("Maximum Connections must be greater than 0"), errors(form, "maxConnections"));
    assertEquals(List.of("Connection properties must be key=value pairs separated by semicolons"), errors(form, "properties"));
    // authType is never set here, so BASIC is the value the form supplies on its own.
    assertEquals("BASIC", SimpleConfiguration.from(form, null, CONTEXT).getValue("authType"));
  }
}
