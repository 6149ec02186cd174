/*
 * Builds the Spring beans behind HTTP integration calls and the rule functions that reach them.
 * The read and write functions hand requests to TalsatraHttpRequestExecutorPipeline, which holds
 * the logging executor, the two-step HttpPipeline and the metrics loggers. Each executor in turn
 * holds the response converter with its body parser registry, the error info aggregate, the
 * strategy provider and the request factory with its entity factory registry. The OAuth functions
 * and handlers share one HttpOAuthTokenRetriever built over one BaseOAuthTokenRetriever, and a
 * session-scoped validation store reached through a proxy. The rule functions end up keyed by Id
 * in a FunctionSupplier and a SpecialFunctionSupplier.
 */
package com.torneno.connectedsystems.http;

import com.torneno.aws4auth.exception.AWSSigV4Exception;
import com.torneno.common.config.TalsatraLegacyServicesSpringConfig;
import com.torneno.common.config.TalsatraSharedSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemService;
import com.torneno.connectedsystems.ConnectedSystemExternalSystemServiceImpl;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.connectedsystems.ConnectedSystemsApplicationContextHolderSpringConfig;
import com.torneno.connectedsystems.ConnectedSystemsSpringConfig;
import com.torneno.connectedsystems.contracts.ConnectedSystemTemplateDataExpressionWriter;
import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
import com.torneno.connectedsystems.http.aws4auth.AwsSignatureV4ServiceWrapper;
import com.torneno.connectedsystems.http.aws4auth.GetAwsRegionsFunction;
import com.torneno.connectedsystems.http.converter.ContentTypeDetector;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.converter.HttpResponseCdtGenerator;
import com.torneno.connectedsystems.http.converter.HttpResponseCdtGeneratorImpl;
import com.torneno.connectedsystems.http.converter.HttpResponseConverter;
import com.torneno.connectedsystems.http.converter.MetadataFactory;
import com.torneno.connectedsystems.http.converter.OutboundIntegrationExpressionWriter;
import com.torneno.connectedsystems.http.converter.bodyparsing.BodyParserRegistry;
import com.torneno.connectedsystems.http.converter.bodyparsing.BodyParserRegistryImpl;
import com.torneno.connectedsystems.http.converter.bodyparsing.listeners.JsonListenerFactory;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.BinaryDocumentParser;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.DefaultBodyParser;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.DeprecatedJsonBodyParser;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.DeprecatedJsonDocumentParser;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.JsonBodyDocumentParser;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.JsonBodyParser;
import com.torneno.connectedsystems.http.converter.bodyparsing.parsers.JsonToTalsatraValueConverter;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.LargeIntegrationResponseOutputStreamFactory;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.LargeIntegrationResponseService;
import com.torneno.connectedsystems.http.exception.ConnectedSystemInvalidCredentialsException;
import com.torneno.connectedsystems.http.exception.HttpBodyException;
import com.torneno.connectedsystems.http.exception.HttpBodySizeThresholdExceededException;
import com.torneno.connectedsystems.http.exception.HttpStatusCodeException;
import com.torneno.connectedsystems.http.exception.HttpUnauthorizedException;
import com.torneno.connectedsystems.http.exception.LargeIntegrationResponseLockUnavailableException;
import com.torneno.connectedsystems.http.exception.LargeIntegrationResponsePermitUnavailableException;
import com.torneno.connectedsystems.http.exception.LargeIntegrationResponseSizeExceededException;
import com.torneno.connectedsystems.http.execution.TalsatraHttpRequestExecutor;
import com.torneno.connectedsystems.http.execution.TalsatraHttpRequestExecutorPipeline;
import com.torneno.connectedsystems.http.execution.HttpRequestFactory;
import com.torneno.connectedsystems.http.execution.entity.DocumentEntityFactory;
import com.torneno.connectedsystems.http.execution.entity.DocumentParsingHelper;
import com.torneno.connectedsystems.http.execution.entity.EntitySerializerHelper;
import com.torneno.connectedsystems.http.execution.entity.HttpEntityFactory;
import com.torneno.connectedsystems.http.execution.entity.HttpEntityFactoryRegistry;
import com.torneno.connectedsystems.http.execution.entity.HttpEntityFactoryRegistryImpl;
import com.torneno.connectedsystems.http.execution.entity.JsonEntityFactory;
import com.torneno.connectedsystems.http.execution.entity.MultipartEntityFactory;
import com.torneno.connectedsystems.http.execution.entity.StringEntityFactory;
import com.torneno.connectedsystems.http.execution.entity.XmlEntityFactory;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpAWSSignature4ExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpBodyExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpBodyTooLargeErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpConnectedSystemInvalidCredentialsExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpErrorInfoProviderAggregate;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpGenericExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpStatusCodeExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.HttpUnauthorizedExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.LargeIntegrationResponseSizeExceededErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.SslExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.httperrorinfoproviders.UnknownHostExceptionErrorInfoProvider;
import com.torneno.connectedsystems.http.execution.pipeline.DiagnosticHttpPipelineStep;
import com.torneno.connectedsystems.http.execution.pipeline.ErrorOverrideHttpPipelineStep;
import com.torneno.connectedsystems.http.execution.pipeline.HttpPipeline;
import com.torneno.connectedsystems.http.execution.pipeline.logging.EndpointKeys;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationDocumentProductMetricsLogger;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationDocumentProductMetricsLoggerImpl;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.connectedsystems.http.execution.pipeline.logging.MatchingEndpointLogger;
import com.torneno.connectedsystems.http.execution.strategies.ExecutionStrategyProvider;
import com.torneno.connectedsystems.http.functions.ConnectedSystemDoesOAuthRefreshTokenExistFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemGetAuthTypeFromConnectedSystemFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemGetOAuthResponseFromSessionFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthAuthorizationUrlFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthAuthorizedFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthClientCredentialAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthRedirectUrlFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthSamlAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthSamlAuthorizationRedirectUrlFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthSamlVerifyValidSbafUserFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemOAuthServiceAccountAuthorizationFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemParseGSAKeyFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemParseOpenApiDocumentFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemPersistOAuthTokenReactionFunction;
import com.torneno.connectedsystems.http.functions.ConnectedSystemSbafOAuthSaveTestConfigurationFunction;
import com.torneno.connectedsystems.http.functions.EvaluateIntegrationExpression;
import com.torneno.connectedsystems.http.functions.GetBodyParseTypesFunction;
import com.torneno.connectedsystems.http.functions.GetLoggingContextFunction;
import com.torneno.connectedsystems.http.functions.GetParentBindingsFunction;
import com.torneno.connectedsystems.http.functions.GetRuntimeBodyParseTypesFunction;
import com.torneno.connectedsystems.http.functions.HttpReadFunction;
import com.torneno.connectedsystems.http.functions.HttpWriteReactionFunction;
import com.torneno.connectedsystems.http.functions.IntegrationErrorFieldOverrideExceptionFunction;
import com.torneno.connectedsystems.http.functions.IntegrationOverrideExceptionFunction;
import com.torneno.connectedsystems.http.functions.OutboundIntegrationExpressionWriterFunction;
import com.torneno.connectedsystems.http.functions.ReceiveBase64DocumentValidationsFunction;
import com.torneno.connectedsystems.http.ix.OutboundIntegrationContentHaulHelper;
import com.torneno.connectedsystems.http.ix.OutboundIntegrationIcfPropertyGenerator;
import com.torneno.connectedsystems.http.metrics.BinaryDocumentSizeMetricsLoggerImpl;
import com.torneno.connectedsystems.http.oauth.BaseOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.CstOAuthTokenServiceImpl;
import com.torneno.connectedsystems.http.oauth.HttpOAuthTokenRetriever;
import com.torneno.connectedsystems.http.oauth.HttpOAuthTokenServiceImpl;
import com.torneno.connectedsystems.http.oauth.OAuthAuthzResponseHandler;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStore;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStoreCheck;
import com.torneno.connectedsystems.http.oauth.OAuthConfigurationValidationStoreCheckImpl;
import com.torneno.connectedsystems.http.oauth.OAuthMobileFilter;
import com.torneno.connectedsystems.http.oauth.OAuthSamlMembershipCheck;
import com.torneno.connectedsystems.http.oauth.OAuthSamlTokenHandler;
import com.torneno.connectedsystems.http.oauth.OAuthSamlTokenHandlerImpl;
import com.torneno.connectedsystems.http.oauth.SbafCsAuthzButtonTokenManager;
import com.torneno.connectedsystems.http.oauth.SbafCsAuthzButtonTokenManagerImpl;
import com.torneno.connectedsystems.http.oauth.SbafUserCheck;
import com.torneno.connectedsystems.http.oauth.SbafUserCheckImpl;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.connectedsystems.metrics.BinaryDocumentSizeMetricsLogger;
import com.torneno.connectedsystems.metrics.IntegrationAggregatedDataCollector;
import com.torneno.connectedsystems.monitoring.IntegrationAggregatedDataCollectorAdapter;
import com.torneno.connectedsystems.templateframework.ConnectedSystemsFeatureTogglesSpringConfig;
import com.torneno.connectedsystems.templateframework.ConnectedSystemsTemplateFrameworkFunctionSpringConfig;
import com.torneno.connectedsystems.templateframework.ConnectedSystemsTemplateFrameworkRegistrySpringConfig;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.utils.CompositeOAuthConfigurationResolver;
import com.torneno.connectedsystems.utils.ConnectedSystemServiceAdapter;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.SpecialFunctionSupplier;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.documentwriting.DocumentWriterSupplier;
import com.torneno.documentwriting.DocumentWritingSpringConfig;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.fromjson.FromJsonSpringConfig;
import com.torneno.fromjson.json.logging.AsyncDateTimeParserMetrics;
import com.torneno.http.ProxyHttpClientBuilder;
import com.torneno.http.ProxyHttpClientBuilderSpringConfig;
import com.torneno.integration.logging.HttpClientLoggingHandler;
import com.torneno.ix.data.ContentHaulHelperFactory;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.monitoring.prometheus.MonitoredScheduledThreadPoolExecutor;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.security.auth.oidc.ConfigurationsForOidcHttpCs;
import com.torneno.security.auth.oidc.OidcAdaptersSpringConfig;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.security.auth.oidc.OidcConfigurationSpringConfig;
import com.torneno.security.auth.oidc.OidcEncryptionService;
import com.torneno.security.auth.oidc.OidcFilterSpringConfig;
import com.torneno.security.auth.oidc.OidcHttpCsSpringConfig;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.torneno.security.auth.saml.oauth.OAuthSamlAuthGrantCsTokenRetrieveToggle;
import com.torneno.security.external.ExternalSystemSpringConfig;
import com.torneno.security.external.service.ExternalSystemService;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.security.ssl.SslSpringConfig;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.IntegrationLoggingConfigurationData;
import com.torneno.suite.cfg.ProxyConfiguration;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.TypeSpringConfig;
import com.torneno.type.json.JsonContext;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLHandshakeException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

/**
 * Wires HTTP connected systems: request execution, response body parsing, error mapping, OAuth
 * token handling and the expression functions exposed to rules. Beans here rely on the imported
 * configurations for encryption, tracing, types, proxies, SSL and OIDC.
 */
@Import({
    // Spring processes each class in this list as configuration of the same context. The beans
    // they declare can then be injected into the fields and @Bean parameters below by type or by
    // name, including collaborators not declared here, such as ServiceContextProvider and
    // LegacyServiceProvider.
    TalsatraSharedSpringConfig.class,
    TalsatraLegacyServicesSpringConfig.class,
    SslSpringConfig.class,
    SuiteSpringConfig.class,
    ConnectedSystemServiceSpringConfig.class,
    ConnectedSystemTransformationSpringConfig.class,
    ConnectedSystemsApplicationContextHolderSpringConfig.class,
    ConnectedSystemsFeatureTogglesSpringConfig.class,
    ConnectedSystemsTemplateFrameworkFunctionSpringConfig.class,
    ConnectedSystemsTemplateFrameworkRegistrySpringConfig.class,
    ExternalSystemSpringConfig.class,
    TypeSpringConfig.class,
    TalsatraLegacyServicesSpringConfig.class,
    ConnectedSystemsSpringConfig.class,
    DocumentWritingSpringConfig.class,
    FromJsonSpringConfig.class,
    TracingSpringConfig.class,
    ConnectedSystemsHttpFeatureToggleSpringConfig.class,
    ProxyHttpClientBuilderSpringConfig.class,
    OidcAdaptersSpringConfig.class,
    OidcConfigurationSpringConfig.class,
    OidcFilterSpringConfig.class,
    OidcHttpCsSpringConfig.class
})
public class ConnectedSystemsHttpSpringConfig {
  // Lets constructPipeline take step constructors as method references, such as
  // ErrorOverrideHttpPipelineStep::new. Each step class is therefore built from the step it wraps.
  @FunctionalInterface
  private interface HttpPipeBuilder {
    /**
     * Receives the step that follows the one being built. constructPipeline passes null for the
     * last step, so an implementation has to accept a null next step.
     */
    HttpPipeline create(HttpPipeline next);
  }

  // Read by registerHelpers, httpRequestParameterConverter, oAuthTokenRetriever and
  // connectedSystemParseGSAKeyFunction. Bean methods that declare a parameter of the same name,
  // such as outboundIntegrationIfcPropertyGenerator, use that parameter instead, because it
  // shadows this field.
  @Autowired
  private InternalEncryptionService internalEncryptionService;
  // Read by registerHelpers and httpRequestParameterConverter. The two Icf property generator bean
  // methods take their own EncryptionService parameter, which shadows this field.
  @Autowired
  private EncryptionService encryptionService;
  // Selected by bean name. The supplier is handed on as is, and get() is not called in this class.
  @Autowired
  @Qualifier("keyStoreConfigSupplier")
  private Supplier<KeyStoreConfig> keyStoreConfigSupplier;
  @Autowired
  private IntegrationAggregatedDataCollector integrationAggregatedDataCollector;
  // Shared by every OutboundIntegrationExpressionWriter this class creates: the one in the bean
  // method below and each one built per ContentHaul helper in registerHelpers.
  @Autowired
  private ConnectedSystemTemplateDataExpressionWriter templateDataExpressionWriter;
  // Passed to both request executors and to the executor pipeline, so all three report to one
  // tracer.
  @Autowired
  private SafeTracer safeTracer;
  // Read directly by talsatraHttpRequestExecutorPipeline and binaryDocumentParser. The
  // executionStrategyProvider, baseOAuthTokenRetriever and connectedSystemIcfPropertyGenerator
  // methods each take a FeatureToggleClient parameter that shadows this field.
  @Autowired
  private FeatureToggleClient featureToggleClient;
  @Autowired
  OidcEncryptionService oidcEncryptionService;
  // @Lazy injects a proxy, and the OAuthSamlMembershipCheck bean is looked up on the first method
  // call rather than when this configuration is created. The other @Lazy fields below behave the
  // same way.
  @Autowired
  @Lazy
  private OAuthSamlMembershipCheck oAuthSamlMembershipCheck;
  // Passed together with oAuthSamlMembershipCheck into SbafUserCheckImpl, which is the only place
  // this class reads either field.
  @Autowired
  @Lazy
  private OAuthSamlAuthGrantCsTokenRetrieveToggle oAuthSamlAuthGrantCsTokenRetrieveToggle;
  // Selected by bean name, so this gets the admin-context decorator and not some other
  // OidcSettingsService bean.
  @Autowired
   @Lazy @Qualifier("oidcSettingsServiceAdminContextDecorator")
  OidcSettingsService oidcSettingsServiceAdminContextDecorator;
  // Read only by executionStrategyProvider, together with
  // oidcSettingsServiceAdminContextDecorator.
  @Autowired
  @Lazy
  ClientRegistrationRepository clientRegistrationRepository;

  // Runs once after field injection, so templateDataExpressionWriter and both encryption services
  // are set by the time the lambda reads them. Each helper the factory creates gets its own new
  // OutboundIntegrationExpressionWriter and OutboundIntegrationIcfPropertyGenerator rather than
  // the beans declared below.
  @PostConstruct
  public void registerHelpers() {
    // Set up OutboundIntegration ContentHaul helper
    ContentHaulHelperFactory.register(OutboundIntegration.class, (content, contentHaul) -> new OutboundIntegrationContentHaulHelper(
        (OutboundIntegration) content, contentHaul,
        new OutboundIntegrationExpressionWriter(templateDataExpressionWriter),
        new OutboundIntegrationIcfPropertyGenerator(internalEncryptionService, encryptionService)
    ));
  }


  // The bean name keeps the "Ifc" spelling, so a qualifier must use it exactly as written. It is a
  // separate instance from the generators created per helper in registerHelpers.
  @Bean
  public OutboundIntegrationIcfPropertyGenerator outboundIntegrationIfcPropertyGenerator(InternalEncryptionService internalEncryptionService,
      EncryptionService encryptionService) {
    // Uses the method parameters, which shadow the fields of the same names. This generator gets
    // whatever EncryptionService and InternalEncryptionService beans Spring resolves for those
    // parameters.
    return new OutboundIntegrationIcfPropertyGenerator(internalEncryptionService, encryptionService);
  }

  // Every collaborator comes in as a parameter. The encryption and feature toggle parameters
  // shadow the fields of the same names, so those fields are not read here.
  @Bean
  public ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator(InternalEncryptionService internalEncryptionService, EncryptionService encryptionService,
      Convert convert,
      ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
      GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor,
      ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry, FeatureToggleClient featureToggleClient) {
    return new ConnectedSystemIcfPropertyGenerator(internalEncryptionService, encryptionService, convert,
        connectedSystemFeatureToggles, getConnectedSystemConfigurationDescriptor, connectedSystemTemplateRegistry, featureToggleClient );
  }

  // Separate from the writers registerHelpers creates per helper. This one feeds the expression
  // writer function.
  @Bean
  public OutboundIntegrationExpressionWriter outboundIntegrationExpressionWriter() {
    return new OutboundIntegrationExpressionWriter(templateDataExpressionWriter);
  }

  // The bean is named outboundIntegrationConverterFunction after this method, not after its type.
  // connectedSystemsHttpFunctions receives it by type and registers it under its FN_ID.
  @Bean
  public OutboundIntegrationExpressionWriterFunction outboundIntegrationConverterFunction(OutboundIntegrationExpressionWriter outboundIntegrationExpressionWriter) {
    return new OutboundIntegrationExpressionWriterFunction(outboundIntegrationExpressionWriter);
  }

  // Wraps ExternalSystemService. The token services, OAuth authorization functions, SAML handlers
  // and the reaction below take this wrapper. connectedSystemOAuthAuthorizedFunction takes
  // ExternalSystemService directly instead.
  @Bean
  public ConnectedSystemExternalSystemService connectedSystemExternalSystemService(ExternalSystemService externalSystemService) {
    return new ConnectedSystemExternalSystemServiceImpl(externalSystemService);
  }

  // Registered under its FN_ID in the rule function map built by connectedSystemsHttpFunctions.
  @Bean
  public ConnectedSystemDoesOAuthRefreshTokenExistFunction connectedSystemDoesOAuthRefreshTokenExistFunction(ConnectedSystemExternalSystemService connectedSystemExternalSystemService) {
    return new ConnectedSystemDoesOAuthRefreshTokenExistFunction(connectedSystemExternalSystemService);
  }

  // The single aggregate returned here goes into both request executors, so the default and
  // logging executors turn failures into error info through the same providers. Every provider is
  // built with the same ServiceContextProvider.
  @Bean
  public HttpErrorInfoProvider httpErrorInfoProvider(ServiceContextProvider contextProvider) {
    LargeIntegrationResponseSizeExceededErrorInfoProvider largeIntegrationResponseErrorInfoProvider = new LargeIntegrationResponseSizeExceededErrorInfoProvider(contextProvider);
    // Keys are exception classes, each mapped to the provider that builds error info for it. One
    // LargeIntegrationResponseSizeExceededErrorInfoProvider instance serves the permit, lock and
    // size-exceeded exceptions. ImmutableMap.Builder.build throws IllegalArgumentException if the
    // same class is put twice, so a duplicate key stops context start-up.
    ImmutableMap<Class, HttpErrorInfoProvider> converters = ImmutableMap.<Class, HttpErrorInfoProvider>builder()
        .put(SSLHandshakeException.class, new SslExceptionErrorInfoProvider(contextProvider))
        .put(UnknownHostException.class, new UnknownHostExceptionErrorInfoProvider(contextProvider))
        .put(HttpUnauthorizedException.class, new HttpUnauthorizedExceptionErrorInfoProvider(contextProvider))
        .put(HttpStatusCodeException.class, new HttpStatusCodeExceptionErrorInfoProvider(contextProvider))
        .put(LargeIntegrationResponsePermitUnavailableException.class, largeIntegrationResponseErrorInfoProvider)
        .put(LargeIntegrationResponseLockUnavailableException.class, largeIntegrationResponseErrorInfoProvider)
        .put(LargeIntegrationResponseSizeExceededException.class, largeIntegrationResponseErrorInfoProvider)
        .put(HttpBodySizeThresholdExceededException.class, new HttpBodyTooLargeErrorInfoProvider(contextProvider))
        .put(HttpBodyException.class, new HttpBodyExceptionErrorInfoProvider(contextProvider))
        .put(AWSSigV4Exception.class, new HttpAWSSignature4ExceptionErrorInfoProvider(contextProvider))
        .put(ConnectedSystemInvalidCredentialsException.class, new HttpConnectedSystemInvalidCredentialsExceptionErrorInfoProvider(contextProvider))
        .build();
    // The generic provider is passed apart from the class map.
    return new HttpErrorInfoProviderAggregate(converters, new HttpGenericExceptionErrorInfoProvider(contextProvider));
  }

  // @Primary makes this the executor injected wherever no qualifier is given. The request executor
  // pipeline asks for the logging variant by name, so it does not get this one.
  @Primary
  @Bean("DefaultTalsatraHttpRequestExecutor")
  public TalsatraHttpRequestExecutor talsatraHttpRequestExecutor(HttpResponseConverter httpResponseConverter,
      HttpErrorInfoProvider httpErrorInfoProvider, ExecutionStrategyProvider executionStrategyProvider, HttpRequestFactory httpRequestFactory,
      MatchingEndpointLogger matchingEndpointLogger, ConnectedSystemDataMapper connectedSystemsDataMapper, ConnectedSystemFeatureToggles connectedSystemFeatureToggles) {
    // Each executor bean builds its own single-thread scheduler, so the two executors share no
    // scheduling thread. Unlike the token retriever's pool, removal on cancel is not switched on
    // here.
    ScheduledExecutorService scheduledExecutorService = MonitoredScheduledThreadPoolExecutor.newMonitoredScheduledThreadPool(1,
        "talsatraHttpRequestExecutorBean");
    // Built with the same arguments as the logging executor below except for the scheduler. No
    // logging handler is set on this one.
    return new TalsatraHttpRequestExecutor(httpResponseConverter, httpErrorInfoProvider, executionStrategyProvider, httpRequestFactory,
        scheduledExecutorService, matchingEndpointLogger, connectedSystemsDataMapper, safeTracer, connectedSystemFeatureToggles);
  }

  // Named bean that the executor pipeline selects by qualifier. Apart from its scheduler and
  // logging handler, it receives the same singleton collaborators as the default executor.
  @Bean("TalsatraHttpRequestExecutorWithLogging")
  public TalsatraHttpRequestExecutor talsatraHttpRequestExecutorWithLogging(HttpResponseConverter httpResponseConverter,
      HttpErrorInfoProvider httpErrorInfoProvider, ExecutionStrategyProvider executionStrategyProvider, HttpRequestFactory httpRequestFactory,
      MatchingEndpointLogger matchingEndpointLogger, ConnectedSystemDataMapper connectedSystemsDataMapper,
      @Autowired @Lazy HttpClientLoggingHandler httpClientLoggingHandler, ConnectedSystemFeatureToggles connectedSystemFeatureToggles) {
    // Separate pool and name label from the default executor's.
    ScheduledExecutorService scheduledExecutorService = MonitoredScheduledThreadPoolExecutor.newMonitoredScheduledThreadPool(1,
        "talsatraHttpRequestExecutorWithLoggingBean");
    // Same constructor argument order as the default executor. The logging handler goes in through
    // a setter afterwards, because the constructor has no parameter for it.
    TalsatraHttpRequestExecutor talsatraHttpRequestExecutorWithLogging = new TalsatraHttpRequestExecutor(httpResponseConverter, httpErrorInfoProvider,
        executionStrategyProvider, httpRequestFactory, scheduledExecutorService, matchingEndpointLogger, connectedSystemsDataMapper, safeTracer, connectedSystemFeatureToggles);
    // The handler arrives as a lazy proxy, so the real HttpClientLoggingHandler bean is resolved
    // on first use, not when this executor is built.
    talsatraHttpRequestExecutorWithLogging.setHttpClientLoggingHandler(httpClientLoggingHandler);
    // Returned only after the setter call, so the bean the container holds already has the
    // handler.
    return talsatraHttpRequestExecutorWithLogging;
  }

  // The featureToggleClient parameter shadows the field. The OIDC configuration arrives as a
  // parameter, while the other two OIDC collaborators come from fields.
  @Bean
  public ExecutionStrategyProvider executionStrategyProvider(HttpOAuthTokenService httpOAuthTokenService, HttpRequestParameterConverter parameterConverter,
      AwsSignatureV4ServiceWrapper awsSigV4Service, OidcConfiguration oidcConfiguration, FeatureToggleClient featureToggleClient) {
    // The OIDC settings service and client registration repository come from @Lazy fields, so both
    // reach the provider as proxies and are resolved on first use.
    return new ExecutionStrategyProvider(httpOAuthTokenService, parameterConverter, awsSigV4Service, oidcSettingsServiceAdminContextDecorator, clientRegistrationRepository, oidcConfiguration, featureToggleClient);
  }

  // The executor pipeline takes this bean by type. constructPipeline builds it once, when the
  // singleton is created.
  @Bean
  public HttpPipeline httpPipeline() {
    // Yields ErrorOverrideHttpPipelineStep wrapping DiagnosticHttpPipelineStep, which wraps
    // nothing. Swapping the two method references swaps which step is outermost.
    return constructPipeline(ErrorOverrideHttpPipelineStep::new, DiagnosticHttpPipelineStep::new);
  }

  // Its only consumer in this class is integrationBinaryDocumentSizeMetricsLogger.
  @Bean
  public HttpIntegrationDocumentProductMetricsLogger httpIntegrationDocumentProductMetricsLogger() {
    return new HttpIntegrationDocumentProductMetricsLoggerImpl();
  }

  // The bean is named integrationBinaryDocumentSizeMetricsLogger and declared as the
  // BinaryDocumentSizeMetricsLogger interface. The executor pipeline receives it by that type.
  @Bean
  public BinaryDocumentSizeMetricsLogger integrationBinaryDocumentSizeMetricsLogger(HttpRequestParameterConverter httpRequestParameterConverter,
      LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider, HttpIntegrationDocumentProductMetricsLogger httpIntegrationDocumentProductMetricsLogger) {
    return new BinaryDocumentSizeMetricsLoggerImpl(httpRequestParameterConverter, legacyServiceProvider, serviceContextProvider, httpIntegrationDocumentProductMetricsLogger);
  }

  // The qualifier selects the executor that has the logging handler. Without it Spring would
  // inject the @Primary executor, which has no handler set.
  @Bean
  public TalsatraHttpRequestExecutorPipeline talsatraHttpRequestExecutorPipeline(@Qualifier("TalsatraHttpRequestExecutorWithLogging") TalsatraHttpRequestExecutor talsatraHttpRequestExecutor,
         ServiceContextProvider serviceContextProvider, HttpPipeline httpPipeline,
         HttpIntegrationProductMetricsLogger httpIntegrationProductMetricsLogger, IntegrationAggregatedDataCollectorAdapter integrationAggregatedDataCollector,
         ConnectedSystemService connectedSystemService, BinaryDocumentSizeMetricsLogger binaryDocumentSizeMetricsLogger, IntegrationLoggingConfigurationData integrationLoggingConfigurationData) {
    // The integrationAggregatedDataCollector parameter has the adapter type and shadows the field,
    // so the pipeline receives the adapter. safeTracer and featureToggleClient come from fields,
    // which puts the ten arguments in a different order from the parameters.
    return new TalsatraHttpRequestExecutorPipeline(talsatraHttpRequestExecutor, serviceContextProvider, httpPipeline,
        httpIntegrationProductMetricsLogger, integrationAggregatedDataCollector, connectedSystemService, safeTracer, binaryDocumentSizeMetricsLogger, featureToggleClient, integrationLoggingConfigurationData);
  }

  // One converter instance is shared by the product metrics logger, the binary size metrics
  // logger, the strategy provider, the entity factories, the serializer helper and the request
  // factory. Both encryption services come from fields, not parameters.
  @Bean
  public HttpRequestParameterConverter httpRequestParameterConverter(ServiceContextProvider serviceContextProvider, ExtendedTypeService extendedTypeService,
      ContentTypeDetector contentTypeDetector) {
    return new HttpRequestParameterConverter(internalEncryptionService, serviceContextProvider, extendedTypeService, contentTypeDetector, encryptionService);
  }

  // The bean is named contentTypeChecker, unlike its type. httpRequestParameterConverter receives
  // it by type.
  @Bean
  public ContentTypeDetector contentTypeChecker(LegacyServiceProvider legacyServiceProvider) {
    return new ContentTypeDetector(legacyServiceProvider);
  }

  // Holds the shared parameter converter and is passed to the executor pipeline.
  @Bean
  public HttpIntegrationProductMetricsLogger httpIntegrationProductMetricsLogger(HttpRequestParameterConverter httpRequestParameterConverter) {
    return new HttpIntegrationProductMetricsLogger(httpRequestParameterConverter);
  }

  // Both request executors receive this one logger instance.
  @Bean
  public MatchingEndpointLogger matchingEndpointLogger() {
    // Records through ProductMetricsAggregatedDataCollector.recordData and maps endpoints with the
    // patterns in EndpointKeys.MATCH_PATTERN_TO_KEY.
    return new MatchingEndpointLogger(ProductMetricsAggregatedDataCollector::recordData, EndpointKeys.MATCH_PATTERN_TO_KEY);
  }

  // Named bean, so a name qualifier must use "connectedsystemsHttpResponseConverter". The
  // executors above take it by type.
  @Bean(name = "connectedsystemsHttpResponseConverter")
  public HttpResponseConverter httpResponseConverter(BodyParserRegistry bodyParserRegistry,HttpResponseCdtGenerator httpResponseCdtGenerator){
    // The body parser registry given here is the same bean EvaluateIntegrationExpression receives.
    // Response conversion and expression evaluation therefore choose from one parser list.
    return new HttpResponseConverter(bodyParserRegistry,httpResponseCdtGenerator);
  }

  // Its only consumer in this class is the response converter.
  @Bean
  public HttpResponseCdtGenerator httpResponseCdtGenerator() {  return new HttpResponseCdtGeneratorImpl(); }

  // Spring calls package-private @Bean methods too. In this class the converter is injected only
  // into deprecatedJsonBodyParser.
  @Bean
  JsonToTalsatraValueConverter jsonToTalsatraValueConverter(TypeService ts){
    // Each converter gets a new JsonContext over the injected TypeService.
    return new JsonToTalsatraValueConverter(new JsonContext(ts));
  }

  // One listener factory feeds the JSON body parser and the JSON and deprecated JSON document
  // parsers.
  @Bean
  JsonListenerFactory jsonListenerFactory(DocumentWriterSupplier documentWriterSupplier, ExtendedTypeService extendedTypeService, AsyncDateTimeParserMetrics asyncDateTimeParserMetrics){
    return new JsonListenerFactory(documentWriterSupplier, extendedTypeService, asyncDateTimeParserMetrics);
  }

  // The only parser here built with the value converter. The newer JSON parsers take the listener
  // factory instead.
  @Bean
  public DeprecatedJsonBodyParser deprecatedJsonBodyParser(ServiceContextProvider serviceContextProvider, JsonToTalsatraValueConverter jsonToTalsatraValueConverter){
    return new DeprecatedJsonBodyParser(serviceContextProvider, jsonToTalsatraValueConverter);
  }

  // Fetched once from ConfigurationFactory when the context starts. The large response service,
  // its stream factory and the binary document parser all share this instance.
  @Bean
  public IntegrationsConfiguration integrationsConfiguration() {
    // IntegrationsConfiguration is used without an import, so it belongs to this package.
    return ConfigurationFactory.getConfiguration(IntegrationsConfiguration.class);
  }

  // Receives the shared configuration bean and is then passed to the output stream factory.
  @Bean
  public LargeIntegrationResponseService largeIntegrationResponseService(IntegrationsConfiguration conf) {
    return new LargeIntegrationResponseService(conf);
  }

  // Gets the same IntegrationsConfiguration bean as the service it is given.
  @Bean
  public LargeIntegrationResponseOutputStreamFactory largeIntegrationResponseOutputStreamFactory(LargeIntegrationResponseService largeIntegrationResponseService,
      IntegrationsConfiguration conf) {
    return new LargeIntegrationResponseOutputStreamFactory(largeIntegrationResponseService, conf);
  }

  // The only parser built here with the large response output stream factory.
  @Bean
  public JsonBodyParser jsonBodyParser(ServiceContextProvider serviceContextProvider, JsonListenerFactory listenerFactory,
      LargeIntegrationResponseOutputStreamFactory largeIntegrationResponseOutputStreamFactory, FeatureToggleConfiguration featureToggleConfiguration){
    return new JsonBodyParser(serviceContextProvider, listenerFactory, largeIntegrationResponseOutputStreamFactory, featureToggleConfiguration);
  }

  // The bean is named jsonDocumentParser after this method. bodyParserRegistry takes it by type as
  // the second candidate in its list.
  @Bean
  public JsonBodyDocumentParser jsonDocumentParser(ServiceContextProvider serviceContextProvider, JsonListenerFactory listenerFactory,
      LargeIntegrationResponseOutputStreamFactory largeIntegrationResponseOutputStreamFactory, FeatureToggleConfiguration featureToggleConfiguration){
    return new JsonBodyDocumentParser(serviceContextProvider, listenerFactory, featureToggleConfiguration);
  }

  // The argument order differs from the parameter order, with the document writer supplier first.
  // The FeatureToggleClient passed is the field, not a parameter.
  @Bean
  public BinaryDocumentParser binaryDocumentParser(ServiceContextProvider serviceContextProvider, DocumentWriterSupplier documentWriterSupplier,
      IntegrationsConfiguration integrationsConfiguration) {
    return new BinaryDocumentParser(documentWriterSupplier, serviceContextProvider, integrationsConfiguration, featureToggleClient);
  }

  // Third candidate in the registry list, after the JSON body parser and the JSON document parser.
  @Bean
  public DeprecatedJsonDocumentParser deprecatedJsonDocumentParser(ServiceContextProvider serviceContextProvider, JsonListenerFactory listenerFactory,
      LargeIntegrationResponseOutputStreamFactory largeIntegrationResponseOutputStreamFactory, FeatureToggleConfiguration featureToggleConfiguration){
    return new DeprecatedJsonDocumentParser(serviceContextProvider, listenerFactory, featureToggleConfiguration);
  }

  // DefaultBodyParser is created inline rather than as a bean, so only this registry holds it.
  @Bean
  public BodyParserRegistry bodyParserRegistry(DeprecatedJsonBodyParser deprecatedJsonBodyParser,
      JsonBodyDocumentParser jsonDocumentParser, JsonBodyParser jsonBodyParser, BinaryDocumentParser binaryDocumentParser,
      DeprecatedJsonDocumentParser deprecatedJsonDocumentParser){
    // The default parser is passed apart from the candidate list. The candidates keep the order
    // written here, with the JSON body parser first and the deprecated JSON body parser last.
    return new BodyParserRegistryImpl(
        new DefaultBodyParser(),
        Arrays.asList(jsonBodyParser, jsonDocumentParser, deprecatedJsonDocumentParser, binaryDocumentParser, deprecatedJsonBodyParser)
    );
  }

  // Passed only to httpReadFunction.
  @Bean
  public MetadataFactory metadataFactory() {
    return new MetadataFactory();
  }

  // Reads go through the executor pipeline, so they use the logging executor and both pipeline
  // steps.
  @Bean
  public HttpReadFunction httpReadFunction(TalsatraHttpRequestExecutorPipeline talsatraHttpRequestExecutorPipeline, MetadataFactory metadataFactory){
    return new HttpReadFunction(talsatraHttpRequestExecutorPipeline, metadataFactory);
  }

  // Shares the executor pipeline with the read function. It is a bean but is not an entry in
  // either function map built below.
  @Bean
  public HttpWriteReactionFunction httpWriteReactionFunction(ServiceContextProvider serviceContextProvider, TalsatraHttpRequestExecutorPipeline talsatraHttpRequestExecutorPipeline){
    return new HttpWriteReactionFunction(serviceContextProvider, talsatraHttpRequestExecutorPipeline);
  }

  // Holds the same body parser registry as the response converter.
  @Bean
  public EvaluateIntegrationExpression evaluateIntegrationExpression(BodyParserRegistry bodyParserRegistry){
    return new EvaluateIntegrationExpression(bodyParserRegistry);
  }

  // The special function map below uses the static
  // IntegrationOverrideExceptionFunction.getSpecialFactory rather than this bean instance.
  @Bean
  public IntegrationOverrideExceptionFunction integrationOverrideExceptionFunction(){
    return new IntegrationOverrideExceptionFunction();
  }

  // The special function map likewise uses the static
  // IntegrationErrorFieldOverrideExceptionFunction.getSpecialFactory rather than this bean
  // instance.
  @Bean
  public IntegrationErrorFieldOverrideExceptionFunction integrationErrorFieldOverrideExceptionFunction(){
    return new IntegrationErrorFieldOverrideExceptionFunction();
  }

  // Created with no collaborators and registered under its FN_ID in the rule function map.
  @Bean
  public GetParentBindingsFunction getParentBindingsFunction(){
    return new GetParentBindingsFunction();
  }

  // The validation store arrives as the session-scoped proxy, so each call reaches the store of
  // the caller's session.
  @Bean
  public ConnectedSystemOAuthAuthorizationUrlFunction connectedSystemOAuthAuthorizationUrlFunction(OAuthConfigurationValidationStore oAuthConfigurationValidationStore, ConnectedSystemService connectedSystemService, CompositeOAuthConfigurationResolver compositeOAuthConfigurationResolver) {
    return new ConnectedSystemOAuthAuthorizationUrlFunction(oAuthConfigurationValidationStore, connectedSystemService, compositeOAuthConfigurationResolver);
  }

  // Uses the HTTP token retriever rather than the base retriever. It is a bean but not an entry in
  // the rule function map.
  @Bean
  public ConnectedSystemOAuthClientCredentialAuthorizationFunction connectedSystemOAuthClientCredentialAuthorizationFunction(HttpOAuthTokenRetriever httpOAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService, OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
    return new ConnectedSystemOAuthClientCredentialAuthorizationFunction(httpOAuthTokenRetriever, connectedSystemExternalSystemService, oAuthConfigurationValidationStore);
  }

  // Wired like the client credential function, with FeatureToggleConfiguration added.
  @Bean
  public ConnectedSystemOAuthServiceAccountAuthorizationFunction connectedSystemOAuthServiceAccountAuthorizationFunction(HttpOAuthTokenRetriever httpOAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService, OAuthConfigurationValidationStore oAuthConfigurationValidationStore, FeatureToggleConfiguration featureToggleConfiguration) {
    return new ConnectedSystemOAuthServiceAccountAuthorizationFunction(httpOAuthTokenRetriever, connectedSystemExternalSystemService, oAuthConfigurationValidationStore, featureToggleConfiguration);
  }

  // Here the argument order matches the parameter order: external system service, token retriever,
  // validation store.
  @Bean
  public ConnectedSystemOAuthSamlAuthorizationFunction connectedSystemOAuthSamlAuthorizationFunction(ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      HttpOAuthTokenRetriever httpOAuthTokenRetriever, OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
    return new ConnectedSystemOAuthSamlAuthorizationFunction(connectedSystemExternalSystemService, httpOAuthTokenRetriever, oAuthConfigurationValidationStore);
  }

  // Receives the shared SbafUserCheck bean.
  @Bean
  public ConnectedSystemOAuthSamlAuthorizationRedirectUrlFunction connectedSystemOAuthSamlAuthorizationRedirectUrlFunction(SbafUserCheck sbafUserCheck) {
    return new ConnectedSystemOAuthSamlAuthorizationRedirectUrlFunction(sbafUserCheck);
  }

  // One SbafUserCheck instance is shared by the SAML redirect URL, verify-valid-user and
  // save-test-configuration functions.
  @Bean
  public SbafUserCheck sbafUserCheck() {
    // Both collaborators are @Lazy field proxies, and their beans are resolved when the check
    // first calls them.
    return new SbafUserCheckImpl(oAuthSamlAuthGrantCsTokenRetrieveToggle, oAuthSamlMembershipCheck);
  }

  // Not an entry in the rule function map, unlike the save-test-configuration function, which has
  // the same collaborators.
  @Bean
  public ConnectedSystemOAuthSamlVerifyValidSbafUserFunction connectedSystemOAuthSamlVerifyValidSbafUserFunction(OAuthConfigurationValidationStore oAuthConfigurationValidationStore,
                                                                                                                 SbafUserCheck sbafUserCheck) {
    return new ConnectedSystemOAuthSamlVerifyValidSbafUserFunction(oAuthConfigurationValidationStore, sbafUserCheck);
  }

  // Registered under its FN_ID in the rule function map.
  @Bean
  public ConnectedSystemSbafOAuthSaveTestConfigurationFunction connectedSystemSbafOAuthSaveTestConfigurationFunction(OAuthConfigurationValidationStore oAuthConfigurationValidationStore,
                                                                                                                        SbafUserCheck sbafUserCheck) {
    return new ConnectedSystemSbafOAuthSaveTestConfigurationFunction(oAuthConfigurationValidationStore, sbafUserCheck);
  }

  // Looks up through ConnectedSystemService and is registered in the rule function map.
  @Bean
  public ConnectedSystemGetAuthTypeFromConnectedSystemFunction connectedSystemGetAuthTypeFromConnectedSystemFunction(ConnectedSystemService connectedSystemService) {
    return new ConnectedSystemGetAuthTypeFromConnectedSystemFunction(connectedSystemService);
  }

  // Built with no collaborators and registered in the rule function map.
  @Bean
  public ConnectedSystemOAuthRedirectUrlFunction connectedSystemOAuthRedirectUrlFunction(){

    return new ConnectedSystemOAuthRedirectUrlFunction();
  }

  // Takes ExternalSystemService directly rather than the ConnectedSystemExternalSystemService
  // wrapper the other OAuth functions use.
  @Bean
  public ConnectedSystemOAuthAuthorizedFunction connectedSystemOAuthAuthorizedFunction(ExternalSystemService externalSystemService) {
    return new ConnectedSystemOAuthAuthorizedFunction(externalSystemService);
  }

  // Session scope with a class-based proxy. Singletons such as the OAuth functions and handlers
  // below hold the proxy, and each call is routed to the store of the current HTTP session. A call
  // made with no active session fails when the proxy tries to resolve its target.
  @Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
  @Bean
  public OAuthConfigurationValidationStore oAuthConfigurationTestHelper() {
    // The bean is named oAuthConfigurationTestHelper, unlike its type. Spring calls this method
    // once per HTTP session, when the proxy is first resolved there, so each session gets its own
    // store instance.
    return new OAuthConfigurationValidationStore();
  }

  // Holds the session-scoped proxy, so its checks read the current session's store.
  @Bean
  public OAuthConfigurationValidationStoreCheck oAuthConfigurationValidationStoreCheck(OAuthConfigurationValidationStore oAuthConfigurationValidationStore){
    return new OAuthConfigurationValidationStoreCheckImpl(oAuthConfigurationValidationStore);
  }

  // The oidcEncryptionService parameter shadows the field of the same name, so the retriever gets
  // the parameter.
  @Bean
  public HttpOAuthTokenRetriever oAuthTokenRetriever(BaseOAuthTokenRetriever baseOAuthTokenRetriever, OidcEncryptionService oidcEncryptionService) {
    // Combines the field-injected internal encryption service with the injected OIDC encryption
    // service and the shared base retriever.
    return new HttpOAuthTokenRetriever(internalEncryptionService, baseOAuthTokenRetriever, oidcEncryptionService);
  }

  // The supplier parameter is written as java.util.function.Supplier because Guava's Supplier is
  // imported under the simple name. The cast below throws ClassCastException at bean creation if
  // the monitored pool is not a ScheduledThreadPoolExecutor. setRemoveOnCancelPolicy(true) takes a
  // cancelled task out of the queue at once instead of leaving it there until its delay passes.
  @Bean
  public BaseOAuthTokenRetriever baseOAuthTokenRetriever(CertificateSslContextFactory contextFactory, ProxyConfiguration proxyConfiguration,
                                                         ProxyHttpClientBuilder proxyHttpClientBuilder, java.util.function.Supplier<ConfigurationsForOidcHttpCs> configurationsForOidcHttpCsSupplier,
                                                         FeatureToggleConfiguration featureToggleConfiguration, FeatureToggleClient featureToggleClient) {
    // A single-thread scheduler owned by the token retriever, with a name label distinct from the
    // two request executors' pools.
    ScheduledExecutorService scheduledExecutorService = MonitoredScheduledThreadPoolExecutor.newMonitoredScheduledThreadPool(1,
        "oAuthTokenRetrieverBean");
    ((ScheduledThreadPoolExecutor) scheduledExecutorService).setRemoveOnCancelPolicy(true);
    // HttpOAuthTokenRetriever and CstOAuthTokenServiceImpl are both built over this one instance
    // and its scheduler.
    return new BaseOAuthTokenRetriever(contextFactory, proxyConfiguration, proxyHttpClientBuilder, scheduledExecutorService, configurationsForOidcHttpCsSupplier, featureToggleConfiguration, featureToggleClient);
  }

  // Argument order differs from parameter order: the external system service goes before the
  // service context provider.
  @Bean
  public OAuthAuthzResponseHandler oAuthAuthzResponseHandler(ConnectedSystemService connectedSystemService, OAuthConfigurationValidationStore oAuthConfigurationValidationStore,
      HttpOAuthTokenRetriever oAuthTokenRetriever, ServiceContextProvider serviceContextProvider, ConnectedSystemExternalSystemService connectedSystemExternalSystemService) {
    return new OAuthAuthzResponseHandler(connectedSystemService, oAuthConfigurationValidationStore, oAuthTokenRetriever,
        connectedSystemExternalSystemService, serviceContextProvider);
  }

  // Reads through the session-scoped store proxy, so it sees only the current session's store.
  @Bean
  public ConnectedSystemGetOAuthResponseFromSessionFunction connectedSystemGetOAuthResponseFromSessionFunction(OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
    return new ConnectedSystemGetOAuthResponseFromSessionFunction(oAuthConfigurationValidationStore);
  }

  // Registered under its FN_ID in the rule function map.
  @Bean
  public ConnectedSystemParseOpenApiDocumentFunction connectedSystemParseOpenApiDocumentFunction(LegacyServiceProvider legacyServiceProvider) {
    return new ConnectedSystemParseOpenApiDocumentFunction(legacyServiceProvider);
  }

  @Bean
  public ConnectedSystemParseGSAKeyFunction connectedSystemParseGSAKeyFunction(LegacyServiceProvider legacyServiceProvider) {
    // Receives the supplier itself, so the key store config is read when the function calls get(),
    // not at bean creation.
    return new ConnectedSystemParseGSAKeyFunction(legacyServiceProvider, keyStoreConfigSupplier, internalEncryptionService);
  }

  // Built with no collaborators and registered in the rule function map.
  @Bean
  public ReceiveBase64DocumentValidationsFunction receiveBase64DocumentValidationsFunction(){
    return new ReceiveBase64DocumentValidationsFunction();
  }

  // Each parameter is a bean declared earlier in this class and is resolved by type.
  @Bean
  public FunctionSupplier connectedSystemsHttpFunctions(HttpReadFunction httpReadFunction,
      OutboundIntegrationExpressionWriterFunction outboundIntegrationExpressionWriterFunction,
      EvaluateIntegrationExpression evaluateIntegrationExpression,
      ConnectedSystemOAuthAuthorizationUrlFunction connectedSystemOAuthAuthorizationUrlFunction,
      ConnectedSystemOAuthSamlAuthorizationRedirectUrlFunction connectedSystemOAuthSamlAuthorizationRedirectUrlFunction,
      ConnectedSystemSbafOAuthSaveTestConfigurationFunction connectedSystemSbafOAuthSaveTestConfigurationFunction,
      ConnectedSystemParseGSAKeyFunction connectedSystemParseGSAKeyFunction,
      ConnectedSystemGetAuthTypeFromConnectedSystemFunction connectedSystemGetAuthTypeFromConnectedSystemFunction,
      ConnectedSystemOAuthRedirectUrlFunction connectedSystemOAuthRedirectUrlFunction,
      ConnectedSystemGetOAuthResponseFromSessionFunction connectedSystemGetOAuthResponseFromSessionFunction,
      GetParentBindingsFunction getParentBindingsFunction,
      ConnectedSystemOAuthAuthorizedFunction connectedSystemOAuthAuthorizedFunction,
      ConnectedSystemDoesOAuthRefreshTokenExistFunction connectedSystemDoesOAuthRefreshTokenExistFunction,
      ConnectedSystemParseOpenApiDocumentFunction connectedSystemParseOpenApiDocumentFunction,
      ReceiveBase64DocumentValidationsFunction receiveBase64DocumentValidationsFunction
  ) {
    // Every function is keyed by its FN_ID. Two functions with the same Id make build() throw
    // IllegalArgumentException at start-up. The last four functions are created inline rather than
    // as beans, so no other bean can inject them.
    ImmutableMap<Id, Function> functions =
        ImmutableMap.<Id, Function>builder()
            .put(HttpReadFunction.FN_ID, httpReadFunction)
            .put(OutboundIntegrationExpressionWriterFunction.FN_ID, outboundIntegrationExpressionWriterFunction)
            .put(EvaluateIntegrationExpression.FN_ID, evaluateIntegrationExpression)
            .put(ConnectedSystemOAuthAuthorizationUrlFunction.FN_ID, connectedSystemOAuthAuthorizationUrlFunction)
            .put(ConnectedSystemOAuthSamlAuthorizationRedirectUrlFunction.FN_ID, connectedSystemOAuthSamlAuthorizationRedirectUrlFunction)
            .put(ConnectedSystemOAuthRedirectUrlFunction.FN_ID, connectedSystemOAuthRedirectUrlFunction)
            .put(ConnectedSystemSbafOAuthSaveTestConfigurationFunction.FN_ID, connectedSystemSbafOAuthSaveTestConfigurationFunction)
            .put(ConnectedSystemGetAuthTypeFromConnectedSystemFunction.FN_ID, connectedSystemGetAuthTypeFromConnectedSystemFunction)
            .put(ConnectedSystemGetOAuthResponseFromSessionFunction.FN_ID, connectedSystemGetOAuthResponseFromSessionFunction)
            .put(GetParentBindingsFunction.FN_ID, getParentBindingsFunction)
            .put(ConnectedSystemOAuthAuthorizedFunction.FN_ID, connectedSystemOAuthAuthorizedFunction)
            .put(ConnectedSystemDoesOAuthRefreshTokenExistFunction.FN_ID, connectedSystemDoesOAuthRefreshTokenExistFunction)
            .put(ConnectedSystemParseOpenApiDocumentFunction.FN_ID, connectedSystemParseOpenApiDocumentFunction)
            .put(ConnectedSystemParseGSAKeyFunction.FN_ID, connectedSystemParseGSAKeyFunction)
            .put(ReceiveBase64DocumentValidationsFunction.FN_ID, receiveBase64DocumentValidationsFunction)
            .put(GetLoggingContextFunction.FN_ID, new GetLoggingContextFunction())
            .put(GetAwsRegionsFunction.FN_ID, new GetAwsRegionsFunction())
            .put(GetBodyParseTypesFunction.FN_ID, new GetBodyParseTypesFunction())
            .put(GetRuntimeBodyParseTypesFunction.FN_ID, new GetRuntimeBodyParseTypesFunction())
            .build();

    // Every function listed as a parameter goes into the map. Functions declared as beans
    // elsewhere in this class but not listed, such as the client credential and service account
    // authorization functions, stay out of it.
    return new FunctionSupplier(functions);
  }

  // Needs no injected beans, because both factories come from static methods on the function
  // classes.
  @Bean
  public SpecialFunctionSupplier outboundIntegrationSpecialFunctions() {
    // These two are registered through their SpecialFactory instances in a separate supplier, not
    // as plain Function entries.
    ImmutableMap<Id, SpecialFactory> functions =
        ImmutableMap.<Id, SpecialFactory>builder()
            .put(IntegrationOverrideExceptionFunction.FN_ID, IntegrationOverrideExceptionFunction.getSpecialFactory())
            .put(IntegrationErrorFieldOverrideExceptionFunction.FN_ID, IntegrationErrorFieldOverrideExceptionFunction.getSpecialFactory())
            .build();
    // Kept apart from the FunctionSupplier above. The two Ids it holds appear in no other map in
    // this class.
    return new SpecialFunctionSupplier(functions);
  }

  // Reactions
  @Bean
  public ConnectedSystemPersistOAuthTokenReactionFunction connectedSystemPersistOAuthTokenReactionFunction(ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
    // Holds the external system wrapper and the session-scoped store proxy. It is not an entry in
    // either function map.
    return new ConnectedSystemPersistOAuthTokenReactionFunction(connectedSystemExternalSystemService, oAuthConfigurationValidationStore);
  }

  // Pipeline builder, used to construct pipeline easily
  private HttpPipeline constructPipeline(HttpPipeBuilder... pipeBuilders) {
    // The loop walks the builders in reverse so the first builder passed ends up outermost. With
    // (A, B): B.create(null) runs first, then A.create(thatB), and A is returned. The innermost
    // step always receives null as its next step. With no builders the method returns null.
    HttpPipeline last = null;
    // Lists.reverse gives a reversed view over the list, and the varargs array itself is not
    // reordered.
    for (HttpPipeBuilder pipeBuilder : Lists.reverse(Arrays.asList(pipeBuilders))) {
      last = pipeBuilder.create(last);
    }
    return last;
  }

  @Bean
  public OAuthMobileFilter oAuthMobileFilter(){
    // The filter is built for the fixed "/oauth/callback" path.
    return new OAuthMobileFilter("/oauth/callback");
  }

  // One helper instance is shared by the serializer helper and the document and multipart entity
  // factories.
  @Bean
  public DocumentParsingHelper documentParsingHelper(LegacyServiceProvider legacyServiceProvider, ServiceContextProvider serviceContextProvider) {
    return new DocumentParsingHelper(legacyServiceProvider, serviceContextProvider);
  }

  // The serializer helper built here is the one passed to the JSON and XML entity factories in
  // httpEntityFactoryRegistry.
  @Bean
  public EntitySerializerHelper entitySerializerHelper(DocumentParsingHelper documentParsingHelper, HttpRequestParameterConverter parameterConverter) {
    // This instance belongs to the serializer helper alone and is not the registry's default.
    StringEntityFactory stringEntityFactory = new StringEntityFactory(parameterConverter);
    return new EntitySerializerHelper(documentParsingHelper, parameterConverter, stringEntityFactory);
  }

  // The four typed factories are created here rather than as beans, so only this registry holds
  // them.
  @Bean
  public HttpEntityFactoryRegistry httpEntityFactoryRegistry(DocumentParsingHelper documentParsingHelper, EntitySerializerHelper entitySerializerHelper,
      HttpRequestParameterConverter parameterConverter, ExtendedTypeService extendedTypeService) {
    // Arrays.asList gives a fixed-size list, and the registry receives the four typed factories in
    // this order.
    List<HttpEntityFactory> factories =
        Arrays.asList(
            new DocumentEntityFactory(documentParsingHelper, parameterConverter),
            new MultipartEntityFactory(documentParsingHelper, parameterConverter),
            new JsonEntityFactory(extendedTypeService, entitySerializerHelper, parameterConverter),
            new XmlEntityFactory(extendedTypeService, entitySerializerHelper, parameterConverter));

    // The default factory is a separate StringEntityFactory instance from the one held by
    // EntitySerializerHelper, and both use the same parameter converter.
    final HttpEntityFactory DEFAULT_FACTORY = new StringEntityFactory(parameterConverter);

    return new HttpEntityFactoryRegistryImpl(factories, DEFAULT_FACTORY);
  }

  // Both request executors receive this one factory, so requests from either executor are built
  // the same way.
  @Bean
  public HttpRequestFactory httpRequestFactory(CertificateSslContextFactory contextFactory, ProxyConfiguration proxyConfiguration,
      HttpRequestParameterConverter parameterConverter, HttpEntityFactoryRegistry httpEntityFactoryRegistry,
      FeatureToggleConfiguration featureToggleConfiguration) {
    return new HttpRequestFactory(contextFactory, proxyConfiguration, parameterConverter, httpEntityFactoryRegistry, featureToggleConfiguration);
  }

  // The declared type is the implementation class, so Spring can match it by that class or by any
  // type the class implements.
  @Bean
  public CstOAuthTokenServiceImpl cstOAuthTokenService(BaseOAuthTokenRetriever baseOAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService, ConnectedSystemService connectedSystemService) {
    // Wraps the base retriever directly, while the HTTP token service below wraps
    // HttpOAuthTokenRetriever, which holds the same base retriever bean.
    return new CstOAuthTokenServiceImpl(baseOAuthTokenRetriever, connectedSystemExternalSystemService, connectedSystemService);
  }

  // Wraps HttpOAuthTokenRetriever with the external system wrapper and ConnectedSystemService, in
  // the same order as the CST token service above.
  @Bean
  public HttpOAuthTokenServiceImpl httpOAuthTokenService(HttpOAuthTokenRetriever oAuthTokenRetriever,
      ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      ConnectedSystemService connectedSystemService) {
    return new HttpOAuthTokenServiceImpl(oAuthTokenRetriever, connectedSystemExternalSystemService, connectedSystemService);
  }

  // The bean is named awsSigV4Service after this method. executionStrategyProvider receives it by
  // type.
  @Bean
  public AwsSignatureV4ServiceWrapper awsSigV4Service() {
    return new AwsSignatureV4ServiceWrapper();
  }

  // The bean is named oAuthSamlTokensHandler, which differs from its type name. It shares the HTTP
  // token retriever and ConnectedSystemServiceAdapter with the authz button token manager below.
  @Bean
  public OAuthSamlTokenHandler oAuthSamlTokensHandler(ConnectedSystemExternalSystemService connectedSystemExternalSystemService, HttpOAuthTokenRetriever httpOAuthTokenRetriever, ConnectedSystemServiceAdapter connectedSystemServiceAdapter){
    return new OAuthSamlTokenHandlerImpl(connectedSystemExternalSystemService, httpOAuthTokenRetriever, connectedSystemServiceAdapter);
  }

  @Bean
  public SbafCsAuthzButtonTokenManager sbafCsAuthzButtonTokenManager(ConnectedSystemExternalSystemService connectedSystemExternalSystemService,
      HttpOAuthTokenRetriever httpOAuthTokenRetriever, ConnectedSystemServiceAdapter connectedSystemServiceAdapter,
      OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
    // Unlike the SAML token handler, this manager also holds the session-scoped validation store
    // proxy.
    return new SbafCsAuthzButtonTokenManagerImpl(connectedSystemExternalSystemService, httpOAuthTokenRetriever,
        connectedSystemServiceAdapter, oAuthConfigurationValidationStore);
  }
}
