package com.torneno.connectedsystems.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.Plugin;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.LegacySingleConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemTemplateModuleDescriptor;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemTemplateModuleParser;
import com.torneno.connectedsystems.templateframework.osgi.OsgiConnectedSystemTemplateModuleMapper;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.ConnectedSystemModuleDescriptor;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiConnectedSystemModuleMapper;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategyImpl;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DynamicDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.UpdateCallback;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.osgi.ConnectedSystemPluginIdGenerator;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.NoArgTemplateSupplierFactory;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.OsgiTemplateDescriptorFactory;
import com.torneno.connectedsystems.templates.blueprism.integrations.BluePrismExecuteProcessIntegration;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;

/**
 * The 011 plug-in XMLs read by the framework's own plug-in module parsers and mappers: the ids and
 * request policies the templates register under.
 */
class TemplatePluginXmlTest {
  private static final ConnectedSystemFeatureToggles TOGGLES = new ConnectedSystemFeatureToggles() {
    @Override
    public boolean isMultiAuthEnabled() {
      return true;
    }

    @Override
    public boolean isCstSdkPluginTemplateIdEnabled(String pluginTemplateId) {
      return true;
    }
  };

  /** The plug-in XML's root and the plug-in it describes (classes from the class path). */
  private static Element module(String xml, String moduleName, Plugin[] plugin) throws Exception {
    try (InputStream in = TemplatePluginXmlTest.class.getResourceAsStream("/plugins/" + xml)) {
      Element root = new SAXReader().read(in).getRootElement();
      plugin[0] = new Plugin() {
        @Override public String getKey() { return root.attributeValue("key"); }
        @SuppressWarnings("unchecked")
        @Override public <T> Class<T> loadClass(String clazz, Class<?> callingClass) throws ClassNotFoundException {
          return (Class<T>) Class.forName(clazz);
        }
        @Override public ClassLoader getClassLoader() { return TemplatePluginXmlTest.class.getClassLoader(); }
        @Override public URL getResource(String path) { return getClassLoader().getResource(path); }
        @Override public InputStream getResourceAsStream(String name) { return getClassLoader().getResourceAsStream(name); }
      };
      return root.element(moduleName);
    }
  }

  @Test
  void salesforceRegistersUnderTheInternalIdsWithTheirRequestPolicies() throws Exception {
    Plugin[] plugin = new Plugin[1];
    Element element = module("salesforce.xml", "connected-system", plugin);
    OsgiMultiAuthDiscoveryStrategyImpl strategy = new OsgiMultiAuthDiscoveryStrategyImpl(new OsgiConnectedSystemModuleMapper(
        TOGGLES, new ConnectedSystemPluginIdGenerator(), new NoArgTemplateSupplierFactory()), TOGGLES);
    List<ConnectedSystemDescriptor> systems = new ArrayList<>();
    strategy.addListener(new UpdateCallback() {
      @Override
      public void acceptEnabled(DynamicDiscoveryStrategy source, List<ConnectedSystemDescriptor> enabled) {
        systems.addAll(enabled);
      }

      @Override
      public void acceptDisabled(DynamicDiscoveryStrategy source, List<String> ids) {
      }
    });
    ConnectedSystemModuleDescriptor descriptor = new ConnectedSystemModuleDescriptor(null, strategy);
    descriptor.init(plugin[0], element);
    descriptor.enabled();

    assertEquals(1, systems.size());
    ConnectedSystemDescriptor system = systems.get(0);
    assertEquals("plugin.[Internal].[salesforceConnectedSystem]", system.getId());
    assertEquals(List.of("SalesforceConnectedSystem", "SalesforceUsernamePasswordConnectedSystem"),
        system.getConnectedSystemTemplateDescriptors().stream().map(ConnectedSystemTemplateDescriptor::getKey).toList());
    List<String> ids = system.getIntegrationTemplateDescriptors().stream().map(IntegrationTemplateDescriptor::getId).toList();
    assertEquals(7, ids.size(), ids::toString);
    assertTrue(ids.contains("plugin.[Internal].[salesforceConnectedSystem].[CreateRecordIntegrationTemplate].WRITE"), ids::toString);
    assertTrue(ids.contains("plugin.[Internal].[salesforceConnectedSystem].[ExecuteSOQLIntegrationTemplate].READ"), ids::toString);
  }

  @Test
  void bluePrismRegistersByItsAnnotations() throws Exception {
    Plugin[] plugin = new Plugin[1];
    Element element = module("blueprism.xml", "connected-system-template", plugin);
    ConnectedSystemTemplateModuleDescriptor descriptor = new ConnectedSystemTemplateModuleDescriptor(null, null);
    descriptor.init(plugin[0], element);

    List<LegacySingleConnectedSystemTemplateDescriptor> systems = new OsgiConnectedSystemTemplateModuleMapper(TOGGLES,
        new OsgiTemplateDescriptorFactory(new NoArgTemplateSupplierFactory()))
        .enabledTemplateDescriptorsFromModuleParser(new ConnectedSystemTemplateModuleParser(descriptor));

    assertEquals(1, systems.size());
    assertTrue(systems.get(0).getId().contains("[BluePrism].[bluePrismConnectedSystem]"), systems.get(0).getId());
    List<IntegrationTemplateDescriptor> integrations = systems.get(0).getIntegrationTemplateDescriptors();
    assertEquals(2, integrations.size(), integrations.stream().map(IntegrationTemplateDescriptor::getId).collect(Collectors.joining()));
    assertTrue(integrations.stream().allMatch(IntegrationTemplateDescriptor::isWrite));
    assertTrue(integrations.stream().anyMatch(i -> i.createInstance() instanceof BluePrismExecuteProcessIntegration));
  }
}
