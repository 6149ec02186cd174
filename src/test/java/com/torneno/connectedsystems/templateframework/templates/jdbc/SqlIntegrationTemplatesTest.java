package com.torneno.connectedsystems.templateframework.templates.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.connectedsystems.templateframework.templates.jdbc.conf.SqlIntegrationConfigurationImpl;
import com.torneno.connectedsystems.templates.TemplateTestContext;
import com.torneno.suite.datasource.JdbcDriverPlugins;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.support.GenericApplicationContext;

/** The JDBC connected system and its SQL read and write integrations against the machine's databases. */
class SqlIntegrationTemplatesTest {
  private static final TemplateTestContext CONTEXT = new TemplateTestContext(null);

  @BeforeAll
  static void platform() {
    JdbcDriverPlugins drivers = new JdbcDriverPlugins();
    drivers.install("com.torneno.plugins.jdbcdriver.postgresql", "org.postgresql.Driver");
    drivers.install("com.torneno.plugins.jdbcdriver.mariadb", "org.mariadb.jdbc.Driver");
    GenericApplicationContext context = new GenericApplicationContext();
    context.registerBean(ApplicationContextHolder.class);
    context.registerBean(JdbcDriverPlugins.class, () -> drivers);
    context.registerBean(SqlIntegrationConfigurationImpl.class);
    context.registerBean(SqlIntegrationExecutor.class);
    context.refresh();
  }

  private static ConfigurationDescriptor integration(IntegrationTemplate template, ConfigurationDescriptor cs,
      List<String> statements, Map<String, String> params) {
    SimpleConfiguration configuration = SimpleConfiguration.from(template.getConfigurationDescriptor(null, cs, null, CONTEXT), null, CONTEXT);
    List<PropertyState> items = new ArrayList<>();
    for (String statement : statements) {
      items.add(new StateGenerator().generateDefaultState(TypeReference.from(SystemType.PARAGRAPH)).setValue(statement));
    }
    configuration.setValue("sqlStatementKey", items);
    configuration = SimpleConfiguration.from(template.getConfigurationDescriptor(configuration.toConfiguration(), cs,
        new PropertyPath("sqlStatementKey"), CONTEXT), null, CONTEXT);
    Map<String, PropertyState> paramStates = configuration.getValue("paramKey");
    // The framework fills in the state of newly found parameters; here they are set directly
    LocalTypeDescriptor paramType = configuration.getTypes().get("paramLocalType");
    params.forEach((name, json) -> paramStates.put(name,
        new StateGenerator().generateDefaultState(paramType.getProperty(name).get().getTypeRef()).setValue(json)));
    return configuration.toConfiguration();
  }

  /** The results of the statements, one dictionary each. */
  private static ImmutableDictionary[] statements(IntegrationResponse response) {
    return (ImmutableDictionary[]) ((Value<?>) response.getResult().get("sqlStatements")).getValue();
  }

  @ParameterizedTest
  @CsvSource({"postgresql, jdbc:postgresql://127.0.0.1:5432/test, postgres, trust",
      "mariadb, jdbc:mariadb://127.0.0.1:3306/test, sql_it_user, sql-it-password"})
  void writesAndReadsRows(String driver, String url, String user, String password) throws Exception {
    if ("mariadb".equals(driver)) {
      // The form wants a password, so MariaDB gets a user of the test's own with one
      try (Connection root = DriverManager.getConnection(url, "root", ""); Statement statement = root.createStatement()) {
        statement.execute("CREATE USER IF NOT EXISTS 'sql_it_user'@'%' IDENTIFIED BY 'sql-it-password'");
        statement.execute("GRANT ALL ON test.* TO 'sql_it_user'@'%'");
      }
    }
    String driverKey = "com.torneno.plugins.jdbcdriver." + driver;
    JdbcConnectedSystemTemplate jdbc = new JdbcConnectedSystemTemplate(driverKey);
    SimpleConfiguration csConfiguration = SimpleConfiguration.from(jdbc.getConfigurationDescriptor(null, null, CONTEXT), null, CONTEXT);
    csConfiguration.setValue("driverPluginKey", driverKey).setValue("connectionUrl", url).setValue("authType", "BASIC")
        .setValue("username", user).setValue("password", password);
    ConfigurationDescriptor cs = jdbc.getConfigurationDescriptor(csConfiguration.toConfiguration(), new PropertyPath("connectionUrl"), CONTEXT);
    var tested = jdbc.testConnection(cs, CONTEXT);
    assertTrue(tested.isSuccess(), () -> tested.getIntegrationErrorMessage() + " " + tested.getIntegrationErrorBulletList());

    String table = "sql_it_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    try {
      SqlIntegrationWriteTemplate write = new SqlIntegrationWriteTemplate();
      IntegrationResponse written = write.execute(integration(write, cs, List.of(
          "CREATE TABLE " + table + " (id INT, name VARCHAR(40))",
          "INSERT INTO " + table + " (id, name) VALUES ({id}, {name}), ({id} + 1, 'second')"),
          Map.of("id", "7", "name", "\"seventh\"")), cs, CONTEXT);
      assertTrue(written.isSuccess(), () -> String.valueOf(written.getError().getMessage()));
      assertEquals(2, ((Number) statements(written)[1].getAtKey("updateCount")).intValue());

      SqlIntegrationReadTemplate read = new SqlIntegrationReadTemplate();
      IntegrationResponse rows = read.execute(integration(read, cs,
          List.of("SELECT name FROM " + table + " WHERE id >= {id} ORDER BY id"), Map.of("id", "8")), cs, CONTEXT);
      assertTrue(rows.isSuccess(), () -> String.valueOf(rows.getError().getMessage()));
      ImmutableDictionary[] resultSet = (ImmutableDictionary[]) statements(rows)[0].getValue("resultSet").getValue();
      assertEquals(1, resultSet.length);
      assertEquals("second", resultSet[0].getAtKey("name"));
    } finally {
      try (Connection connection = DriverManager.getConnection(url, "mariadb".equals(driver) ? "root" : user, "");
          Statement statement = connection.createStatement()) {
        statement.execute("DROP TABLE IF EXISTS " + table);
        if ("mariadb".equals(driver)) {
          statement.execute("DROP USER IF EXISTS 'sql_it_user'@'%'");
        }
      }
    }
  }
}
