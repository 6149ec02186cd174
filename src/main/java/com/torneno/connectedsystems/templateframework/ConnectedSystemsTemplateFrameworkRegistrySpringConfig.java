/*
 * Assembles the template registries and the discovery strategies that feed them. Optional legacy
 * template beans are filtered into a legacy registry, and every bean assignable to
 * DiscoveryStrategy is handed, as an ordered array, to a DecoratedConnectedSystemRegistry along
 * with the proxy pipeline factory and the template id parser. The client API adapter wraps that
 * registry. The descriptor factories and the multi-auth strategy each build a CST application
 * context from the injected ProxyConfigurationData.
 */
package com.torneno.connectedsystems.templateframework;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.torneno.connectedsystems.templateframework.adapter.LegacyConnectedSystemTemplateAdapter;
import com.torneno.connectedsystems.templateframework.clientapi.ClientApiRegistryAdapter;
import com.torneno.connectedsystems.templateframework.clientapi.ClientApiRegistryAdapterImpl;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.ProxyPipelineFactory;
import com.torneno.connectedsystems.templateframework.functions.v2.SingleToMultiConnectedSystemTemplateDescriptorMapper;
import com.torneno.connectedsystems.templateframework.jdbc.JdbcConnectedSystemDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.jdbc.JdbcConnectedSystemDiscoveryStrategyImpl;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.osgi.OsgiConnectedSystemTemplateModuleMapper;
import com.torneno.connectedsystems.templateframework.osgi.OsgiDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.OsgiDiscoveryStrategyImpl;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiConnectedSystemModuleMapper;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.OsgiMultiAuthDiscoveryStrategyImpl;
import com.torneno.connectedsystems.templateframework.registry.LegacyConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.DecoratedConnectedSystemRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateIdParser;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.DiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.legacy.LegacyDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.osgi.ConnectedSystemPluginIdGenerator;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.CstSpringApplicationContextFactory;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.DiscoveryResultsMapper;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.OsgiTemplateDescriptorFactory;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.PackageScanningDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.SpringTemplateSupplierFactory;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan.SystemTemplateDescriptorFactory;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.test.DynamicTestDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.registry.v2.strategy.test.TestDiscoveryStrategy;
import com.torneno.connectedsystems.templateframework.transformations.Convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.GenericApplicationContext;

@Configuration
@Import({
        // These imports bring in the ProxyPipelineFactory and ConnectedSystemFeatureToggles beans
        // that the methods below take as parameters.
        ConnectedSystemsTemplateFrameworkProxyPipelineSpringConfig.class,
        ConnectedSystemsFeatureTogglesSpringConfig.class
})
public class ConnectedSystemsTemplateFrameworkRegistrySpringConfig {
    @Autowired
    private ProxyConfigurationData proxyConfigurationData;
    @Autowired
    private Convert convert;

    // @Primary makes this the chosen registry when more than one
    // LegacyConnectedSystemTemplateRegistry bean exists. Spring gathers every
    // Optional<LegacyConnectedSystemTemplate> bean into the list, and the outer Optional lets the
    // context start with an empty registry when there are none.
    @Primary
    @Bean
    public LegacyConnectedSystemTemplateRegistry legacyConnectedSystemTemplateRegistry(Optional<List<Optional<LegacyConnectedSystemTemplate>>> templates) {
        if (templates.isPresent()) {
            final List<LegacyConnectedSystemTemplate> enabledTemplates =
                    getEnabledLegacyTemplates(templates.get());
            return ConnectedSystemTemplateSpringUtils.constructLegacyRegistry(enabledTemplates);
        }

        // The varargs overload called with no arguments gives an empty registry rather than null.
        return ConnectedSystemTemplateSpringUtils.constructLegacyRegistry();
    }

    // Disabled templates arrive as empty Optionals and are dropped here. For example, with the
    // HTTP template present and OpenAPI toggled off, two Optionals become a one-element list. The
    // registry then stores each remaining template under its US-locale service name.
    private List<LegacyConnectedSystemTemplate> getEnabledLegacyTemplates(Collection<Optional<LegacyConnectedSystemTemplate>> optionals) {
        return optionals.stream()
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    // The same parser bean is shared with the decorated registry built below.
    @Bean
    public TemplateIdParser templateIdParser() {
        return new TemplateIdParser();
    }

    // Spring fills discoveryStrategies in its bean order, using Ordered or @Order when present and
    // registration order otherwise. toArray keeps that order, which the registry relies on.
    @Bean
    public ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry(ProxyPipelineFactory proxyPipelineFactory, TemplateIdParser templateIdParser, List<DiscoveryStrategy> discoveryStrategies) {
        //template descriptor converter strategies need to be invoked in order
        return new DecoratedConnectedSystemRegistry(proxyPipelineFactory, templateIdParser, discoveryStrategies.toArray(new DiscoveryStrategy[0]));
    }

    @Bean
    public ClientApiRegistryAdapter clientApiRegistryAdapter(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
                                                             ConnectedSystemFeatureToggles featureToggles) {
        return new ClientApiRegistryAdapterImpl(connectedSystemTemplateRegistry);
    }

    // Discovers and introspects non-Talsatra, system CST plugins packaged in the CST jar.
    // PackageScanningDiscoveryStrategy implements a discovery mechanism that scans for classes belonging to
    // non-Talsatra, system CST plugins that are packaged in the CST jar.
    @Bean
    public DiscoveryStrategy packageScanningDiscoveryStrategy(SystemTemplateDescriptorFactory systemTemplateDescriptorFactory,
                                                              ConnectedSystemFeatureToggles featureToggles,
                                                              SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper) {
        // The classpath*: prefix searches every classpath root for class files anywhere under the
        // templates package and its subpackages.
        final String internalTemplatesPattern = "classpath*:/com/torneno/connectedsystems/templateframework/templates/**/*.class";
        // The mapper gets the feature toggles, so scan results can be filtered by toggle before
        // they become descriptors.
        DiscoveryResultsMapper discoveryResultsMapper = new DiscoveryResultsMapper(featureToggles, systemTemplateDescriptorFactory);
        // Using this class's class loader makes the scan see the classes packaged alongside this
        // configuration.
        return new PackageScanningDiscoveryStrategy(
                internalTemplatesPattern, this.getClass().getClassLoader(), discoveryResultsMapper, singleToMultiConnectedSystemTemplateDescriptorMapper);
    }

    // Discovers and introspects CST plugins packaged as Talsatra plugins.
    @Primary
    @Bean
    public OsgiDiscoveryStrategy osgiDiscoveryStrategy(OsgiTemplateDescriptorFactory osgiTemplateDescriptorFactory,
                                                       ConnectedSystemFeatureToggles featureToggles,
                                                       SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper) {
        // The module mapper turns plugin modules into descriptors through the OSGi descriptor
        // factory bean declared below.
        OsgiConnectedSystemTemplateModuleMapper descriptorMapper =
                new OsgiConnectedSystemTemplateModuleMapper(featureToggles, osgiTemplateDescriptorFactory);
        return new OsgiDiscoveryStrategyImpl(descriptorMapper, featureToggles, singleToMultiConnectedSystemTemplateDescriptorMapper);
    }

    // Discovers and introspects CST modules packaged as Talsatra plugins with MultiAuth enabled.
    @Primary
    @Bean
    public OsgiMultiAuthDiscoveryStrategy osgiMultiAuthDiscoveryStrategy(ConnectedSystemFeatureToggles connectedSystemFeatureToggles, ConnectedSystemPluginIdGenerator connectedSystemPluginIdGenerator) {
        // This is one of three beans that call getCstApplicationContext. Whether they get the same
        // context depends on CstSpringApplicationContextFactory.
        GenericApplicationContext applicationContext = getCstApplicationContext(proxyConfigurationData);
        // Templates found by this strategy are supplied from the CST application context, and the
        // plugin id generator bean names them.
        OsgiConnectedSystemModuleMapper descriptorMapper =
                new OsgiConnectedSystemModuleMapper(connectedSystemFeatureToggles, connectedSystemPluginIdGenerator, new SpringTemplateSupplierFactory(applicationContext));
        return new OsgiMultiAuthDiscoveryStrategyImpl(descriptorMapper, connectedSystemFeatureToggles);
    }

    // Discovers, wraps and introspects legacy CSTs.
    @Bean
    public DiscoveryStrategy legacyDiscoveryStrategy(LegacyConnectedSystemTemplateRegistry legacyConnectedSystemTemplateRegistry,
                                                     SingleToMultiConnectedSystemTemplateDescriptorMapper singleToMultiConnectedSystemTemplateDescriptorMapper) {
        // Each discovered legacy template is wrapped in an adapter built with the shared Convert
        // bean, so it can take part in the newer registry.
        return new LegacyDiscoveryStrategy(legacyConnectedSystemTemplateRegistry, legacyTemplate -> new LegacyConnectedSystemTemplateAdapter(legacyTemplate, convert), singleToMultiConnectedSystemTemplateDescriptorMapper);
    }

    // Discovers and introspects CST-JDBC DB vendor plugins packaged as Talsatra plugins.
    @Bean
    public JdbcConnectedSystemDiscoveryStrategy jdbcConnectedSystemDiscoveryStrategy() {
        return new JdbcConnectedSystemDiscoveryStrategyImpl();
    }

    // Discovers CST plugins used for automated testing.
    @Bean
    public DiscoveryStrategy testDiscoveryStrategy(ConnectedSystemFeatureToggles featureToggles) {
        final DiscoveryStrategy strategy;
        // When the toggle is off, a method reference stands in for the strategy. This compiles
        // only because DiscoveryStrategy has a single method that takes no arguments and returns a
        // collection. Each call then yields a new empty list, so this bean adds nothing to the
        // registry.
        if (featureToggles.isCstfTestEnabled()) {
            strategy = new TestDiscoveryStrategy();
        } else {
            // empty collection - avoid nulls
            strategy = ArrayList::new;
        }
        return strategy;
    }

    // Discovers multi-auth CST plugins used for automated testing without the overhead usually involved with
    // discovering Talsatra plugins.
    @Bean
    public DynamicTestDiscoveryStrategy dynamicTestDiscoveryStrategy(ConnectedSystemFeatureToggles featureToggles) {
        // The toggles are passed through, so the strategy can check them itself when it runs.
        return new DynamicTestDiscoveryStrategy(featureToggles);
    }

    @Bean
    public OsgiTemplateDescriptorFactory templateDescriptorFactory() {
        // The OSGi descriptor factory builds template suppliers from the CST application context
        // made with the injected proxy settings.
        GenericApplicationContext applicationContext = getCstApplicationContext(proxyConfigurationData);
        return new OsgiTemplateDescriptorFactory(new SpringTemplateSupplierFactory(applicationContext));
    }

    @Bean
    public SystemTemplateDescriptorFactory systemTemplateDescriptorFactory() {
        // Same construction as the OSGi factory, used by the package-scanning strategy's results
        // mapper.
        GenericApplicationContext applicationContext = getCstApplicationContext(proxyConfigurationData);
        return new SystemTemplateDescriptorFactory(new SpringTemplateSupplierFactory(applicationContext));
    }

    @Bean
    public SingleToMultiConnectedSystemTemplateDescriptorMapper toConnectedSystemDescriptorMapper() {
        return new SingleToMultiConnectedSystemTemplateDescriptorMapper();
    }

    @Bean
    public ConnectedSystemPluginIdGenerator connectedSystemPluginIdGenerator() {
        return new ConnectedSystemPluginIdGenerator();
    }

    // Delegates to the static factory so that all three callers build their context the same way
    // from the given proxy settings.
    private GenericApplicationContext getCstApplicationContext(ProxyConfigurationData proxyConfigurationData) {
        return CstSpringApplicationContextFactory.getCstApplicationContext(proxyConfigurationData);
    }
}
