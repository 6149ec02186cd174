package com.torneno.connectedsystems.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.SingleToMultiConnectedSystemTemplateDescriptorMapper;
import com.torneno.connectedsystems.templateframework.osgi.OsgiConnectedSystemTemplateModuleMapper;
import com.torneno.connectedsystems.templateframework.osgi.OsgiDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.OsgiDiscoveryStrategyImpl;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiConnectedSystemModuleMapper;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategyImpl;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DynamicDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.osgi.ConnectedSystemPluginIdGenerator;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.NoArgTemplateSupplierFactory;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.OsgiTemplateDescriptorFactory;
import com.torneno.connectedsystems.templates.blueprism.integrations.BluePrismExecuteProcessIntegration;
import com.torneno.suite.host.ConnectedSystemPlugins;
import com.torneno.suite.host.PluginLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The 011 plug-in XMLs loaded by the start's plug-in loader into the framework's discovery
 * strategies: the ids, request policies and names the templates register under.
 */
class TemplatePluginXmlTest {
  private static final ConnectedSystemFeatureToggles TOGGLES = new ConnectedSystemFeatureToggles() {
    @Override
    public boolean isMultiAuthEnabled() {
      return true;
    }

    @Override
    public boolean isPluginTemplateRegistrationEnabled() {
      return true;
    }

    @Override
    public boolean isCstSdkPluginTemplateIdEnabled(String pluginTemplateId) {
      return true;
    }
  };
  private static Map<String, ConnectedSystemDescriptor> registered;

  @BeforeAll
  static void load() throws Exception {
    List<ConnectedSystemDescriptor> enabled = new ArrayList<>();
    UpdateCallback registry = new UpdateCallback() {
      @Override
      public void acceptEnabled(DynamicDiscoveryStrategy source, List<ConnectedSystemDescriptor> templates) {
        enabled.addAll(templates);
      }

      @Override
      public void acceptDisabled(DynamicDiscoveryStrategy source, List<String> ids) {
      }
    };
    OsgiMultiAuthDiscoveryStrategyImpl multiAuth = new OsgiMultiAuthDiscoveryStrategyImpl(new OsgiConnectedSystemModuleMapper(
        TOGGLES, new ConnectedSystemPluginIdGenerator(), new NoArgTemplateSupplierFactory()), TOGGLES);
    OsgiDiscoveryStrategyImpl single = new OsgiDiscoveryStrategyImpl(new OsgiConnectedSystemTemplateModuleMapper(TOGGLES,
        new OsgiTemplateDescriptorFactory(new NoArgTemplateSupplierFactory())), TOGGLES,
        new SingleToMultiConnectedSystemTemplateDescriptorMapper());
    multiAuth.addListener(registry);
    single.addListener(registry);
    GenericApplicationContext host = new GenericApplicationContext();
    host.registerBean(OsgiMultiAuthDiscoveryStrategy.class, () -> multiAuth);
    host.registerBean(OsgiDiscoveryStrategy.class, () -> single);
    host.refresh();

    new ConnectedSystemPlugins(host).addTo(new PluginLoader()).load();
    registered = enabled.stream().collect(Collectors.toMap(ConnectedSystemDescriptor::getId, Function.identity()));
  }

  @Test
  void salesforceRegistersUnderTheInternalIdsWithTheirRequestPolicies() {
    ConnectedSystemDescriptor system = registered.get("plugin.[Internal].[salesforceConnectedSystem]");

    assertEquals("Salesforce", system.getInfo(Locale.US).getLocalizedName());
    assertEquals(List.of("SalesforceConnectedSystem", "SalesforceUsernamePasswordConnectedSystem"),
        system.getConnectedSystemTemplateDescriptors().stream().map(ConnectedSystemTemplateDescriptor::getKey).toList());
    List<String> ids = system.getIntegrationTemplateDescriptors().stream().map(IntegrationTemplateDescriptor::getId).toList();
    assertEquals(7, ids.size(), ids::toString);
    assertTrue(ids.contains("plugin.[Internal].[salesforceConnectedSystem].[CreateRecordIntegrationTemplate].WRITE"), ids::toString);
    assertTrue(ids.contains("plugin.[Internal].[salesforceConnectedSystem].[ExecuteSOQLIntegrationTemplate].READ"), ids::toString);
  }

  @Test
  void bluePrismRegistersByItsAnnotations() {
    ConnectedSystemDescriptor system = registered.get("plugin.[BluePrism].[bluePrismConnectedSystem]");

    assertEquals("Blue Prism", system.getInfo(Locale.US).getLocalizedName());
    List<IntegrationTemplateDescriptor> integrations = system.getIntegrationTemplateDescriptors();
    assertEquals(List.of("plugin.[BluePrism].[bluePrismConnectedSystem].[BluePrismExecuteProcessIntegration].WRITE",
        "plugin.[BluePrism].[bluePrismConnectedSystem].[ExecuteObjectIntegrationTemplate].WRITE"),
        integrations.stream().map(IntegrationTemplateDescriptor::getId).toList());
    assertEquals("Execute Process", integrations.get(0).getInfo(Locale.US).getLocalizedName());
    assertTrue(integrations.get(0).createInstance().getClass().getSimpleName()
        .equals(BluePrismExecuteProcessIntegration.class.getSimpleName()));
  }
}
