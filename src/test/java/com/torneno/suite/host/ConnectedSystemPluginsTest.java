/*
 * Builds the connected-system discovery strategies by hand with every SDK template enabled, and
 * places them in a small Spring context together with JdbcDriverPlugins. It then runs the start's
 * plug-in loader over that context. One UpdateCallback listens to both strategies and gathers
 * every descriptor they enable and every id they disable. That lets the test check what the
 * plug-in XMLs and the JDBC driver plug-ins on the class path registered, and that stopping
 * unregisters all of them.
 */
package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureTogglesImpl;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.jdbc.JdbcConnectedSystemDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.jdbc.JdbcConnectedSystemDiscoveryStrategyImpl;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemPluginsConfiguration;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiConnectedSystemModuleMapper;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategyImpl;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DynamicDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.osgi.ConnectedSystemPluginIdGenerator;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.SpringTemplateSupplierFactory;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.suite.datasource.JdbcDriverPlugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/** The start's plug-in loader reads the plug-in XMLs' connected systems and JDBC driver plug-ins into the discovery strategies. */
class ConnectedSystemPluginsTest {

  @Test
  void pluginXmlsRegisterAndUnregisterTheirConnectedSystems() throws Exception {
    // The configuration enables every template id and supplies no properties, so the toggles hide
    // no template.
    ConnectedSystemFeatureToggles toggles = new ConnectedSystemFeatureTogglesImpl(new FeatureToggles(),
        new ConnectedSystemPluginsConfiguration() {
          @Override public boolean isCstSdkPluginTemplateIdEnabled(String templateId) { return true; }
          @Override public String getProperty(String templateId, String key) { return null; }
        });
    // The empty context is refreshed first, since a Spring context must be refreshed before it can
    // supply beans.
    GenericApplicationContext context = new GenericApplicationContext();
    context.refresh();
    OsgiMultiAuthDiscoveryStrategy strategy = new OsgiMultiAuthDiscoveryStrategyImpl(new OsgiConnectedSystemModuleMapper(
        toggles, new ConnectedSystemPluginIdGenerator(), new SpringTemplateSupplierFactory(context)), toggles);
    List<ConnectedSystemDescriptor> enabled = new ArrayList<>();
    List<String> disabled = new ArrayList<>();
    JdbcConnectedSystemDiscoveryStrategy jdbc = new JdbcConnectedSystemDiscoveryStrategyImpl();
    // The same callback serves both strategies, so enabled and disabled gather from JDBC and
    // plug-in discovery alike.
    UpdateCallback collect = new UpdateCallback() {
      @Override public void acceptEnabled(DynamicDiscoveryStrategy source, List<ConnectedSystemDescriptor> templates) { enabled.addAll(templates); }
      @Override public void acceptDisabled(DynamicDiscoveryStrategy source, List<String> ids) { disabled.addAll(ids); }
    };
    // Listeners are attached before loading, because registrations arrive only through the
    // callback.
    jdbc.addListener(collect);
    strategy.addListener(collect);
    // The host context offers the two prepared strategies as beans and lets Spring build
    // JdbcDriverPlugins; this context is handed to ConnectedSystemPlugins.
    GenericApplicationContext host = new GenericApplicationContext();
    host.registerBean(OsgiMultiAuthDiscoveryStrategy.class, () -> strategy);
    host.registerBean(JdbcConnectedSystemDiscoveryStrategy.class, () -> jdbc);
    host.registerBean(JdbcDriverPlugins.class);
    host.refresh();

    ConnectedSystemPlugins plugins = new ConnectedSystemPlugins(host);
    // addTo registers with a fresh PluginLoader, and load then reads the plug-ins.
    plugins.addTo(new PluginLoader()).load();
    // toMap throws on a duplicate id, so each connected system must be enabled only once.
    Map<String, ConnectedSystemDescriptor> byId = enabled.stream()
        .collect(Collectors.toMap(ConnectedSystemDescriptor::getId, Function.identity()));

    ConnectedSystemDescriptor postgres = byId.get("plugin.[DataSource].[PostgreSqlConnectedSystem]");
    assertTrue(postgres.isInternal());
    assertEquals("PostgreSQL", postgres.getInfo(Locale.US).getLocalizedName());
    // Eight systems with the DataSource prefix are expected.
    assertEquals(8, byId.keySet().stream().filter(id -> id.startsWith("plugin.[DataSource].")).count());

    ConnectedSystemDescriptor translate = byId.get("plugin.[GoogleTranslate].[googleTranslate]");
    assertEquals("Google Translate", translate.getInfo(Locale.US).getLocalizedName());
    assertEquals(List.of("Translate Text", "Detect Language"), translate.getIntegrationTemplateDescriptors().stream()
        .map(integration -> integration.getInfo(Locale.US).getLocalizedName()).collect(Collectors.toList()));

    // the JDBC driver plug-ins on the class path each register a JDBC connected system
    assertEquals(List.of("SqlIntegrationWriteTemplate", "SqlIntegrationReadTemplate"),
        byId.get("system.[jdbc].[com.torneno.plugins.jdbcdriver.postgresql]").getIntegrationTemplateDescriptors().stream()
            .map(integration -> integration.getIntegrationTemplateClass().getSimpleName()).collect(Collectors.toList()));
    assertTrue(byId.containsKey("system.[jdbc].[com.torneno.plugins.jdbcdriver.mariadb]"));

    // Stopping is called with a null event; afterwards every enabled id must appear among the
    // disabled ones.
    plugins.lifeCycleStopping(null);
    assertTrue(disabled.containsAll(byId.keySet()));
  }
}
