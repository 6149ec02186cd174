/*
 * Spring configuration that wires the connected-systems module. It imports shared platform,
 * template, OAuth and migration configurations, then defines the beans the module needs: services,
 * adapters, expression functions, metrics loggers, OAuth resolvers and data-source providers. Most
 * beans get their dependencies from method parameters, which Spring resolves by type from this
 * context and the imported ones. Two listener beans register themselves with the connected-system
 * service as they are created, so the service starts notifying them once the context builds them.
 * The expression functions are gathered into one FunctionSupplier registered under a fixed bean
 * name.
 */
package com.torneno.connectedsystems;

import com.torneno.ag.AgSpringConfig;
import com.torneno.common.config.TalsatraLegacyServicesSpringConfig;
import com.torneno.common.config.TalsatraSharedSpringConfig;
import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.common.monitoring.MonitoringSharedSpringConfig;
import com.torneno.connectedsystems.contracts.ConnectedSystemCache;
import com.torneno.connectedsystems.contracts.CustomConfiguration;
import com.torneno.connectedsystems.contracts.DocumentService;
import com.torneno.connectedsystems.contracts.ValueExpressionConverterService;
import com.torneno.connectedsystems.converter.ConnectedSystemObjectReferenceConverter;
import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceConnectionInfoProvider;
import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceListener;
import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceProvider;
import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceService;
import com.torneno.connectedsystems.datasource.ConnectedSystemDataSourceServiceImpl;
import com.torneno.connectedsystems.datasource.Reencryptor;
import com.torneno.connectedsystems.frameworkadapters.ValueExpressionConverterServiceAdapter;
import com.torneno.connectedsystems.http.oauth.OAuthSamlAuthGrantLoginSuccessSpringConfig;
import com.torneno.connectedsystems.function.ConnectedSystemCheckDuplicateNameFunction;
import com.torneno.connectedsystems.function.ConnectedSystemDefinitionDefaultFunction;
import com.torneno.connectedsystems.function.ConnectedSystemIsDataSourceFunction;
import com.torneno.connectedsystems.function.ConnectedSystemIsIntegrationTypeHttpBasedFunction;
import com.torneno.connectedsystems.function.ConnectedSystemShouldShowUuidFunction;
import com.torneno.connectedsystems.function.ConnectedSystemsAllowCustomLogo;
import com.torneno.connectedsystems.function.GetConnectedSystemBaseUrlFunction;
import com.torneno.connectedsystems.function.GetConnectedSystemDefinitionFunction;
import com.torneno.connectedsystems.function.IsConnectedSystemDeletedFunction;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.connectedsystems.metrics.CstPluginMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.migration.ConnectedSystemsMigrationsSpringConfig;
import com.torneno.connectedsystems.monitoring.ConnectedSystemMetricsLogScheduler;
import com.torneno.connectedsystems.monitoring.ConnectedSystemMetricsLogger;
import com.torneno.connectedsystems.monitoring.CstPluginMetricsAggregatedDataCollectorAdapter;
import com.torneno.connectedsystems.monitoring.CstfProductMetricsAggregatedDataCollectorAdapter;
import com.torneno.connectedsystems.monitoring.IntegrationAggregatedDataCollectorAdapter;
import com.torneno.connectedsystems.templateframework.ConnectedSystemTemplatesSpringConfig;
import com.torneno.connectedsystems.templateframework.ConnectedSystemsFeatureTogglesSpringConfig;
import com.torneno.connectedsystems.templateframework.ConnectedSystemsTemplateFrameworkRegistrySpringConfig;
import com.torneno.connectedsystems.templateframework.functions.EncryptionStringService;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemPluginsConfiguration;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.utils.CompositeOAuthConfigurationResolver;
import com.torneno.connectedsystems.utils.ConnectedSystemServiceAdapter;
import com.torneno.connectedsystems.utils.CstOAuthConfigurationResolver;
import com.torneno.connectedsystems.utils.CustomConfigurationAdapter;
import com.torneno.connectedsystems.utils.DateLocalizerAdapter;
import com.torneno.connectedsystems.utils.DocumentServiceAdapter;
import com.torneno.connectedsystems.utils.EncryptionStringServiceAdapter;
import com.torneno.connectedsystems.utils.HttpOAuthConfigurationResolver;
import com.torneno.connectedsystems.utils.ProxyConfigurationDataAdapter;
import com.torneno.connectedsystems.utils.ServiceContextProviderImplAdapter;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.expr.server.environment.ServerEvaluationEnvironmentSpringConfig;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.ix.binding.BindingSpringConfig;
import com.torneno.object.TalsatraObjectService;
import com.torneno.rdbms.datasource.DataSourceFactory;
import com.torneno.rdbms.datasource.DataSourceInvalidator;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.ProxyConfiguration;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

@Configuration
@Import({
    // Each imported configuration is loaded into the same application context. Beans they define
    // can therefore fill parameters of the methods below, such as TypeService, BinderFacade,
    // ProxyConfiguration or ConnectedSystemTemplateRegistry, when nothing in this class defines
    // them.
    BindingSpringConfig.class,
    MonitoringSharedSpringConfig.class,
    TypeSpringConfig.class,
    SuiteSpringConfig.class,
    TalsatraSharedSpringConfig.class,
    ServerEvaluationEnvironmentSpringConfig.class,
    TalsatraLegacyServicesSpringConfig.class,
    AgSpringConfig.class,
    EncryptionSpringConfig.class,
    ConnectedSystemsFeatureTogglesSpringConfig.class,
    ConnectedSystemsMigrationsSpringConfig.class,
    ConnectedSystemServiceSpringConfig.class,
    ConnectedSystemsTemplateFrameworkRegistrySpringConfig.class,
    ConnectedSystemTransformationSpringConfig.class,
    ConnectedSystemTemplatesSpringConfig.class,
    OAuthSamlAuthGrantLoginSuccessSpringConfig.class
})
public class ConnectedSystemsSpringConfig {

    // Public so other code can name or qualify the FunctionSupplier bean with the same string used
    // in the @Bean annotation below.
    public static final String BEAN_NAME_CONNECTED_SYSTEM_FUNCTIONS = "connectedSystemFunctions";

    // One cache instance per context. The same singleton is handed to connectedSystemCacheListener
    // further down, so the listener and any other consumer share this object.
    @Bean
    public ConnectedSystemCache connectedSystemCache () {
        return new ConnectedSystemCacheImpl();
    }

    // The bean name comes from the method name, serviceContextProviderImpl, although the type is
    // an adapter wrapping the injected ServiceContextProvider.
    @Bean
    public ServiceContextProviderImplAdapter serviceContextProviderImpl(ServiceContextProvider serviceContextProvider) {
        return new ServiceContextProviderImplAdapter(serviceContextProvider);
    }

    // Declared with the collector interface as its type, so an injection point of that type
    // receives this adapter. It needs no dependencies.
    @Bean
    public CstPluginMetricsAggregatedDataCollector cstPluginMetricsAggregatedDataCollector() {
        return new CstPluginMetricsAggregatedDataCollectorAdapter();
    }

    @Bean
    public IntegrationAggregatedDataCollectorAdapter integrationAggregatedDataCollectorAdapter() {
        return new IntegrationAggregatedDataCollectorAdapter();
    }

    // Needs the reference converter defined just below. Spring creates the converter first
    // whatever the method order, because it is a parameter here.
    @Bean
    public ConnectedSystemObjectType connectedSystemObjectType(ConnectedSystemService connectedSystemService, TypeService typeService, ConnectedSystemObjectReferenceConverter referenceConverter) {
        return new ConnectedSystemObjectType(connectedSystemService, typeService, referenceConverter);
    }

    // Built from the binding facade and user service, both supplied by the imported configurations
    // or others in the context.
    @Bean
    public ConnectedSystemObjectReferenceConverter connectedSystemObjectReferenceConverter (BinderFacade binderFacade, UserService userService) {
        return new ConnectedSystemObjectReferenceConverter(binderFacade, userService);
    }

    // This function and the four after it are beans, so they get their services injected. The
    // connectedSystemFunctions method then collects these singletons.
    @Bean
    public ConnectedSystemCheckDuplicateNameFunction connectedSystemCheckDuplicateNameFunction(LegacyServiceProvider legacyServiceProvider, ConnectedSystemService connectedSystemService) {
        return new ConnectedSystemCheckDuplicateNameFunction(legacyServiceProvider, connectedSystemService);
    }

    @Bean
    public ConnectedSystemDefinitionDefaultFunction connectedSystemDefinitionDefaultFunction(ExtendedDataTypeProvider datatypeProvider) {
        return new ConnectedSystemDefinitionDefaultFunction(datatypeProvider);
    }

    // Depends on the connectedSystemObjectType bean. Creating this function therefore pulls in
    // that type, its service, the type service and the reference converter.
    @Bean
    public GetConnectedSystemDefinitionFunction getConnectedSystemDefinitionFunction(ConnectedSystemObjectType connectedSystemObjectType) {
        return new GetConnectedSystemDefinitionFunction(connectedSystemObjectType);
    }

    @Bean
    public IsConnectedSystemDeletedFunction isConnectedSystemDeletedFunction(ConnectedSystemService connectedSystemService) {
        return new IsConnectedSystemDeletedFunction(connectedSystemService);
    }

    @Bean
    public GetConnectedSystemBaseUrlFunction getConnectedSystemBaseUrlFunction(ConnectedSystemService connectedSystemService) {
        return new GetConnectedSystemBaseUrlFunction(connectedSystemService);
    }

    // Spring passes in the five function beans above. The method adds four more it builds itself
    // and registers the whole set under the fixed bean name.
    @Bean(name = BEAN_NAME_CONNECTED_SYSTEM_FUNCTIONS)
    public FunctionSupplier connectedSystemFunctions(
            ConnectedSystemCheckDuplicateNameFunction connectedSystemCheckDuplicateNameFunction,
            ConnectedSystemDefinitionDefaultFunction connectedSystemDefinitionDefaultFunction,
            GetConnectedSystemDefinitionFunction getConnectedSystemDefinitionFunction,
            IsConnectedSystemDeletedFunction isConnectedSystemDeletedFunction,
            GetConnectedSystemBaseUrlFunction getConnectedSystemBaseUrlFunction
    ) {
        // ImmutableMap.Builder.build() throws IllegalArgumentException when two entries share a
        // key, so two functions with the same FN_ID stop the context from starting instead of one
        // silently replacing the other. The HTTP-based, data-source, show-uuid and custom-logo
        // checks are constructed inline, not as beans, so no other bean can inject those instances.
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
                .put(ConnectedSystemCheckDuplicateNameFunction.FN_ID, connectedSystemCheckDuplicateNameFunction)
                .put(ConnectedSystemDefinitionDefaultFunction.FN_ID, connectedSystemDefinitionDefaultFunction)
                .put(GetConnectedSystemDefinitionFunction.FN_ID, getConnectedSystemDefinitionFunction)
                .put(IsConnectedSystemDeletedFunction.FN_ID, isConnectedSystemDeletedFunction)
                .put(GetConnectedSystemBaseUrlFunction.FN_ID, getConnectedSystemBaseUrlFunction)
                .put(ConnectedSystemIsIntegrationTypeHttpBasedFunction.FN_ID, new ConnectedSystemIsIntegrationTypeHttpBasedFunction())
                .put(ConnectedSystemIsDataSourceFunction.FN_ID, new ConnectedSystemIsDataSourceFunction())
                .put(ConnectedSystemShouldShowUuidFunction.FN_ID, new ConnectedSystemShouldShowUuidFunction())
                .put(ConnectedSystemsAllowCustomLogo.FN_ID, new ConnectedSystemsAllowCustomLogo())
                .build();
        // The supplier exposes exactly the nine functions in the map, keyed by their FN_ID values.
        return new FunctionSupplier(functions);
    }

    // Receives the connected-system service; the scheduler bean below takes this logger as its
    // input.
    @Bean
    public ConnectedSystemMetricsLogger connectedSystemMetricsLogger(ConnectedSystemService connectedSystemService) {
        return new ConnectedSystemMetricsLogger(connectedSystemService);
    }

    // Combines the monitoring configuration with the logger. Because the logger is a parameter,
    // Spring builds it before the scheduler.
    @Bean
    public ConnectedSystemMetricsLogScheduler connectedSystemMetricsLogScheduler(MonitoringConfiguration monitoringConfiguration, ConnectedSystemMetricsLogger connectedSystemMetricsLogger) {
        return new ConnectedSystemMetricsLogScheduler(monitoringConfiguration, connectedSystemMetricsLogger);
    }

    // Pairs the service with the data mapper. The parameter is named connectedSystemDataFactory,
    // but Spring matches it by the ConnectedSystemDataMapper type.
    @Bean
    public ConnectedSystemServiceAdapter connectedSystemServiceAdapter(ConnectedSystemService connectedSystemService, ConnectedSystemDataMapper connectedSystemDataFactory) {
        return new ConnectedSystemServiceAdapter(connectedSystemService, connectedSystemDataFactory);
    }

    @Bean
    public CstfProductMetricsAggregatedDataCollectorAdapter cstfProductMetricsAggregatedDataCollectorAdapter() {
        return new CstfProductMetricsAggregatedDataCollectorAdapter();
    }

    // The bean name proxyConfigurationAdapter differs from the class name
    // ProxyConfigurationDataAdapter. Lookups by name must use the method name.
    @Bean
    public ProxyConfigurationDataAdapter proxyConfigurationAdapter(ProxyConfiguration proxyConfiguration) {
        return new ProxyConfigurationDataAdapter(proxyConfiguration);
    }

    // Exposed as the EncryptionStringService interface. The adapter wraps the internal encryption
    // service, the same one also given to the OAuth resolver, data-source service and reencryptor.
    @Bean
    public EncryptionStringService encryptionStringService(InternalEncryptionService internalEncryptionService) {
        return new EncryptionStringServiceAdapter(internalEncryptionService);
    }

    @Bean
    public DateLocalizerAdapter dateLocalizerAdapter(ServiceContextProvider contextProvider) {
        return new DateLocalizerAdapter(contextProvider);
    }

    // Returns a factory, not a document service.
    @Bean
    public DocumentService.Factory documentServiceFactory(LegacyServiceProvider legacyServiceProvider) {
        // The lambda reads legacyServiceProvider.getContentService() only when the factory is
        // invoked. Each call builds a new DocumentServiceAdapter around whatever content service
        // the provider returns at that moment.
        return () -> new DocumentServiceAdapter(legacyServiceProvider.getContentService());
    }

    // Wraps the suite configuration behind the module's CustomConfiguration contract.
    @Bean
    public CustomConfiguration customConfiguration(SuiteConfiguration suiteConfiguration) {
        return new CustomConfigurationAdapter(suiteConfiguration);
    }

    // The HTTP resolver is passed first and the template-based resolver second. The composite's
    // own code decides how the two are consulted.
    @Bean
    public CompositeOAuthConfigurationResolver compositeOAuthConfigurationResolver(
            HttpOAuthConfigurationResolver httpOAuthConfigurationResolver,
            CstOAuthConfigurationResolver cstOAuthConfigurationResolver
    ) {
        return new CompositeOAuthConfigurationResolver(httpOAuthConfigurationResolver, cstOAuthConfigurationResolver);
    }

    // Needs the template registry, the internal encryption service and the Convert bean. The
    // template and transformation configurations imported above are in the same context to provide
    // them.
    @Bean
    public CstOAuthConfigurationResolver cstOAuthConfigurationResolver(
            ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
            InternalEncryptionService internalEncryptionService,
            Convert convert
    ) {
        return new CstOAuthConfigurationResolver(connectedSystemTemplateRegistry, internalEncryptionService, convert);
    }

    // Has no dependencies. It is a separate bean so the composite resolver above can receive it by
    // type.
    @Bean
    public HttpOAuthConfigurationResolver httpOAuthConfigurationResolver() {
        return new HttpOAuthConfigurationResolver();
    }

    // The bean name typedValueExprConverterService comes from the method name and differs from the
    // interface and adapter names.
    @Bean
    public ValueExpressionConverterService typedValueExprConverterService() {
        return new ValueExpressionConverterServiceAdapter();
    }

    // The instance comes from ConfigurationFactory rather than a constructor, keyed by the
    // implementation class.
    @Bean
    public ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration() {
        // The cast is checked only at runtime. If the returned object does not implement
        // ConnectedSystemPluginsConfiguration, bean creation throws ClassCastException and the
        // context fails to start.
        return (ConnectedSystemPluginsConfiguration) ConfigurationFactory.getConfiguration(
                ConnectedSystemPluginsConfigurationImpl.class
        );
    }

    // Created with no arguments and no wiring.
    @Bean
    public ConnectedSystemMonitor connectedSystemMonitor() {
        return new ConnectedSystemMonitor();
    }

    // This parameter is the contracts-package ConnectedSystemService, written fully qualified. It
    // is a different type from the same-package ConnectedSystemService that the other bean methods
    // here take, so the two are resolved separately.
    @Bean
    public ConnectedSystemDataSourceService connectedSystemDataSourceService(
            TalsatraObjectService talsatraObjectService,
            com.torneno.connectedsystems.contracts.ConnectedSystemService connectedSystemService,
            ConnectedSystemDataMapper connectedSystemDataMapper,
            Reencryptor reencryptor, InternalEncryptionService internalEncryptionService
    ) {
        // The reencryptor bean defined below is built before this service because it is one of its
        // parameters.
        return new ConnectedSystemDataSourceServiceImpl(
                talsatraObjectService,
                connectedSystemService,
                connectedSystemDataMapper,
                reencryptor,
                internalEncryptionService
        );
    }

    // Gets both encryption services: the internal one and the suite API EncryptionService.
    @Bean
    public Reencryptor reencryptor(
            InternalEncryptionService internalEncryptionService,
            EncryptionService encryptionService
    ) {
        return new Reencryptor(internalEncryptionService, encryptionService);
    }

    // The qualifier marks this provider as a cachedCompositeMember. An injection point asking for
    // that qualifier, for example a list of providers, receives it. @Order(0) sets its position
    // among other ordered candidates in such a list.
    @Bean
    @Qualifier("cachedCompositeMember")
    @Order(0)
    public ConnectedSystemDataSourceProvider connectedSystemDataSourceProvider(
            ConnectedSystemDataSourceService csdsService,
            DataSourceFactory dataSourceFactory
    ) {
        return new ConnectedSystemDataSourceProvider(
                csdsService, dataSourceFactory
        );
    }

    // Package-private is enough for Spring to call this @Bean method. Its own qualifier,
    // dataSourceConnectionInfoProvider, and @Order(0) place it among connection-info providers the
    // same way the provider above is placed among composite members.
    @Bean
    @Qualifier("dataSourceConnectionInfoProvider")
    @Order(0)
    ConnectedSystemDataSourceConnectionInfoProvider connectedSystemDataSourceConnectionInfoProvider(
            ConnectedSystemDataSourceService connectedSystemDataSourceService,
            DataSourceFactory dataSourceFactory
    ) {
        return new ConnectedSystemDataSourceConnectionInfoProvider(
                connectedSystemDataSourceService, dataSourceFactory
        );
    }

    // The bean is named dataSourceCacheListener, not after its class. It wraps the data-source
    // invalidator and is also registered with the service.
    @Bean
    public ConnectedSystemDataSourceListener dataSourceCacheListener(
            DataSourceInvalidator dataSourceInvalidator,
            ConnectedSystemService csService
    ) {
        ConnectedSystemDataSourceListener listener = new ConnectedSystemDataSourceListener(
                dataSourceInvalidator
        );
        // Registration happens inside the bean method, so the listener is attached only when
        // Spring creates this bean. As a singleton it is created once per context and registered
        // once.
        csService.registerEventListener(listener);
        return listener;
    }

    // Gets the shared connectedSystemCache singleton, so events the listener handles act on the
    // same cache instance other beans use.
    @Bean
    public ConnectedSystemCacheListener connectedSystemCacheListener(
            ConnectedSystemCache cache,
            ConnectedSystemService csService
    ) {
        ConnectedSystemCacheListener connectedSystemCacheListener = new ConnectedSystemCacheListener(cache);
        // The listener is registered before being returned, mirroring dataSourceCacheListener. If
        // this bean is never created, the service never notifies it.
        csService.registerEventListener(connectedSystemCacheListener);
        return connectedSystemCacheListener;
    }
}
