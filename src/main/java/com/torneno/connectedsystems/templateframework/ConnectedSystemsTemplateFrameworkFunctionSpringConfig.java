/*
 * Builds the Spring beans behind the template framework's expression functions and ends in one
 * FunctionSupplier that maps each function Id to its function. The main pieces are two integration
 * pipelines (configuration and execution), hand-built step chains for test connection and OAuth
 * credentials, and a lambda-assembled connected system configuration pipeline. Shared
 * collaborators such as the v2 template registry, the connected system service, Convert and the
 * metrics collectors come in through fields. Beans built here reach each other through bean-method
 * parameters. For the five pipeline-backed functions, a call passes through a ProductLoggingStep
 * wrapper, then a delegate or context step, then a pipeline built from an ordered list of step
 * constructors. One ExecutionContextFactory and one IntegrationExecutionPipeline instance are
 * shared by every path that uses them.
 */
package com.torneno.connectedsystems.templateframework;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.contracts.CstOAuthTokenService;
import com.torneno.connectedsystems.contracts.CustomConfiguration;
import com.torneno.connectedsystems.contracts.DocumentService;
import com.torneno.connectedsystems.metrics.CstPluginMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.metrics.IntegrationAggregatedDataCollector;
import com.torneno.connectedsystems.templateframework.functions.CastConfigurationDescriptorFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemConvertEvaluatedConfigDescriptorToUIFormFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemConvertFromStoredFormToUIFormFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemConvertFromUIFormToStoredFormFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemGetLogoForPickerFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemHasInvalidExpressionsFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemReadInvokerDelegate;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemServiceInvokerFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemServiceInvokerReactionFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemTestConnectionFunction;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemWriteInvokerDelegate;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemsMergeDictionariesFunction;
import com.torneno.connectedsystems.templateframework.functions.CreateInitialStateForLocalTypeFunction;
import com.torneno.connectedsystems.templateframework.functions.EncryptionStringService;
import com.torneno.connectedsystems.templateframework.functions.ExecutionContextFactory;
import com.torneno.connectedsystems.templateframework.functions.GenerateExpressionForConnectedSystemTypeFunction;
import com.torneno.connectedsystems.templateframework.functions.GetTalsatraTypeNameFunction;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptorFunction;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemTemplateLogoFunction;
import com.torneno.connectedsystems.templateframework.functions.GetIntegrationConfigurationDescriptorFunction;
import com.torneno.connectedsystems.templateframework.functions.GetIntegrationIdForMigrationFunction;
import com.torneno.connectedsystems.templateframework.functions.InfoToTalsatraTypeConverter;
import com.torneno.connectedsystems.templateframework.functions.OAuthFunctionRetryService;
import com.torneno.connectedsystems.templateframework.functions.PluginConfigurationFactory;
import com.torneno.connectedsystems.templateframework.functions.PluginConfigurationFactoryImpl;
import com.torneno.connectedsystems.templateframework.functions.ServiceContextProvider;
import com.torneno.connectedsystems.templateframework.functions.auth.ConnectedSystemIntegrationIsOAuthMissingTokenFunction;
import com.torneno.connectedsystems.templateframework.functions.auth.ConnectedSystemIsOAuthFunction;
import com.torneno.connectedsystems.templateframework.functions.auth.ConnectedSystemOAuthCredentialsFunction;
import com.torneno.connectedsystems.templateframework.functions.auth.OAuthConfigurationToTalsatraDictionaryMapper;
import com.torneno.connectedsystems.templateframework.functions.auth.ValidateOAuthDataFunction;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.info.ConnectedSystemHasIntegrationsFunction;
import com.torneno.connectedsystems.templateframework.functions.info.ConnectedSystemInfoFunctionHelper;
import com.torneno.connectedsystems.templateframework.functions.info.ConnectedSystemIsTestableFunction;
import com.torneno.connectedsystems.templateframework.functions.info.GetAllConnectedSystemIdsForIntegrationFunction;
import com.torneno.connectedsystems.templateframework.functions.info.GetCommonNameFunction;
import com.torneno.connectedsystems.templateframework.functions.info.GetConnectedSystemIdForIntegrationFunction;
import com.torneno.connectedsystems.templateframework.functions.info.GetConnectedSystemTemplateDescriptorInfoFunction;
import com.torneno.connectedsystems.templateframework.functions.info.GetConnectedSystemTemplateInfoFunction;
import com.torneno.connectedsystems.templateframework.functions.info.GetConnectedSystemTemplatesForConnectedSystem;
import com.torneno.connectedsystems.templateframework.functions.info.GetIntegrationTemplatesForConnectedSystemFunction;
import com.torneno.connectedsystems.templateframework.functions.info.GetRegisteredConnectedSystemTemplates;
import com.torneno.connectedsystems.templateframework.functions.info.GetSiblingIntegrationTemplatesFunction;
import com.torneno.connectedsystems.templateframework.functions.info.GetSortedConnectedSystemTemplateVersions;
import com.torneno.connectedsystems.templateframework.functions.info.IntegrationIsWriteFunction;
import com.torneno.connectedsystems.templateframework.functions.info.IsDataSourceConnectedSystemCreationEnabled;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.NullifyEncryptedFieldsStateValue;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.PruneHiddenFieldsFromState;
import com.torneno.connectedsystems.templateframework.functions.pipeline.AutoClosePipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.ConnectedSystemConfigurationPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationEvaluationLoggingStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.DelegateToIntegrationConfigurationPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.ProductLoggingStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem.ConfigurationDescriptorToValueConverter;
import com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem.ConnectedSystemGetConfigurationDescriptorStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem.ConnectedSystemOAuthCredentialsStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem.ConnectedSystemTestConnectionStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem.ConnectedSystemTimingStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem.InitializeContextStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem.ToTalsatraValueStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.PluginTimingStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.ExecuteConfigurationStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.IntegrationConfigurationPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.MapExceptionConfigurationStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.PipelineResult;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.PipelineResultConverter;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.SetupPipelineContextStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.TokenizeStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.ValidateConfigurationStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.ExecuteTemplateStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.FetchDocumentsStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.IntegrationExecutionPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.JdbcConnectedSystemUuidInjectionStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.LogExecutionStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.ProcessReceivedDocumentsStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.RetryOAuthStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.RpaValueTransformationStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.SetupExecutionContextStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.ValidateRequiredFieldsStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.exception.MapExceptionStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.records.UpdateSyncedRecordsStep;
import com.torneno.connectedsystems.templateframework.functions.validation.ConnectedSystemPropertiesValidator;
import com.torneno.connectedsystems.templateframework.generate.CommentFactory;
import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsLogger;
import com.torneno.connectedsystems.templateframework.migration.connectedsystem.JdbcConnectedSystemUuidFieldMigration;
import com.torneno.connectedsystems.templateframework.osgi.ConnectedSystemPluginsConfiguration;
import com.torneno.connectedsystems.templateframework.registry.LegacyConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.services.ConnectedSystemTemplateLogoProvider;
import com.torneno.connectedsystems.templateframework.services.DocumentDownloadServiceImpl;
import com.torneno.connectedsystems.templateframework.templates.jdbc.SqlIntegrationExecutor;
import com.torneno.connectedsystems.templateframework.templates.jdbc.conf.SqlIntegrationConfigurationImpl;
import com.torneno.connectedsystems.templateframework.transformations.ConfigDescriptorCloner;
import com.torneno.plugins.jdbcdriver.SqlIntegrationConfiguration;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.connectedsystems.templateframework.transformations.visitor.softcast.SoftCastIntegrationFunction;
import com.torneno.connectedsystems.templateframework.types.ConnectedSystemTypeSpringConfig;
import com.torneno.connectedsystems.templateframework.types.CstfTypeService;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.ads.reservation.DataClientReservationSupplier;
import com.torneno.record.service.ImmediateSyncService;
import com.torneno.record.service.SupportedRecordTypeDefinitionServiceAdapter;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;
import com.torneno.rpa.config.RpaInternalNameSupplier;
import com.torneno.rpa.conversion.bindings.RpaBindingDeserializer;
import com.torneno.rpa.conversion.bindings.RpaBindingJsonMapper;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

/**
 * Wires the expression functions of the connected systems template framework and the pipelines
 * behind them. Registries, services and collectors come in through fields and are shared by every
 * bean built here. Beans built here are taken as method parameters instead, so Spring creates each
 * one before the beans that use it.
 */
@Configuration
@Import( {
		// These configurations are imported so their beans are registered along with the ones
		// here, even when this class is loaded on its own.
		ConnectedSystemTransformationSpringConfig.class,
		ConnectedSystemsFeatureTogglesSpringConfig.class,
		ConnectedSystemTypeSpringConfig.class,
		TracingSpringConfig.class
} )
public class ConnectedSystemsTemplateFrameworkFunctionSpringConfig {

	@Autowired
	private LegacyConnectedSystemTemplateRegistry legacyConnectedSystemTemplateRegistry;

	// The v2 registry is the one every registry-taking constructor in this class receives: both
	// invoker delegates, SetupPipelineContextStep, UpdateSyncedRecordsStep, each
	// InitializeContextStep, the info helper, the type converter and the registry-backed functions
	// in the supplier.
	@Autowired
	private ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;

	// Passed only to the read and write invoker delegates. The ProductLoggingStep wrappers take
	// the plugin metrics collector instead.
	@Autowired
	private CstfProductMetricsLogger cstfProductMetricsLogger;

	// Reaches the execution context factory, both invoker delegates, SetupPipelineContextStep and
	// the OAuth missing-token function, so all of them look connected systems up through this one
	// service.
	@Autowired
	private ConnectedSystemService connectedSystemService;

	// Goes to the execution context factory, the OAuth retry service and the missing-token
	// function, so token reads and retries all use this instance.
	@Autowired
	private CstOAuthTokenService oAuthTokenService;

	// Used only as an argument to the ExecutionContextFactory, so the pipelines and step chains
	// get proxy settings only through the contexts that factory creates.
	@Autowired
	private ProxyConfigurationData proxyConfigurationData;

	// Only the write invoker delegate receives this provider. The read delegate is built without
	// it.
	@Autowired
	private ServiceContextProvider serviceContextProvider;

	// Its only consumer here is the OAuth configuration mapper, which the OAuth credentials chain
	// uses both in its step and in its value conversion.
	@Autowired
	private EncryptionStringService encryptionStringService;

	// Every ProductLoggingStep built in this class gets this collector: the read and write invoker
	// functions, the integration configuration descriptor function, test connection, OAuth
	// credentials and the connected system configuration pipeline.
	@Autowired
	private CstPluginMetricsAggregatedDataCollector pluginMetricsAggregatedDataCollector;

	// Used only by IntegrationEvaluationLoggingStep, the first step of the execution pipeline. The
	// configuration pipeline has no step that takes it.
	@Autowired
	private IntegrationAggregatedDataCollector integrationAggregatedDataCollector;

	// Used in three places: inside the execution context factory's document service supplier, and
	// by the fetch and process document steps of the execution pipeline. Each supplier call asks
	// it for a fresh service.
	@Autowired
	private DocumentService.Factory documentServiceFactory;

	// Both integration pipelines pass this cloner to RetryOAuthStep together with the shared OAuth
	// retry service.
	@Autowired
	private ConfigDescriptorCloner configDescriptorCloner;

	// Where a bean method declares its own Convert parameter, that parameter shadows this field
	// and is used in its place. Elsewhere, including the supplier's inline functions and the read
	// and write delegates, this field is passed.
	@Autowired
	private Convert convert;

	// Together with customConfiguration, this goes only into PluginConfigurationFactoryImpl, whose
	// factory then reaches integrations through the execution context factory.
	@Autowired
	private ConnectedSystemPluginsConfiguration connectedSystemPluginsConfiguration;

	// Has no use in this class other than as the second argument of
	// PluginConfigurationFactoryImpl.
	@Autowired
	private CustomConfiguration customConfiguration;

	// The tracer passed to each ProductLoggingStep except the write reaction function's, which
	// receives a SafeTracer bean parameter of its own.
	@Autowired
	private SafeTracer safeTracer;

	// This field, immediateSyncService, dataClientReservationSupplier and sourceTableUrnGenerator
	// are used only by UpdateSyncedRecordsStep in the execution pipeline. There they join the
	// registry and the replica load context factory parameter.
	@Autowired
	private SupportedRecordTypeDefinitionServiceAdapter recordTypeDefinitionServiceAdapter;

	// Used only as the second argument of UpdateSyncedRecordsStep.getConstructor.
	@Autowired
	private ImmediateSyncService immediateSyncService;

	// Used only as the third argument of UpdateSyncedRecordsStep.getConstructor.
	@Autowired
	private DataClientReservationSupplier dataClientReservationSupplier;

	// Used only as the fifth argument of UpdateSyncedRecordsStep.getConstructor, after the
	// template registry.
	@Autowired
	private SourceTableUrnGenerator sourceTableUrnGenerator;

	// No-op RPA binding implementations
	@Bean
	public RpaBindingDeserializer bindingsDeserializer() {
		// Any binding string deserializes to null. The execution pipeline hands this deserializer
		// to RpaValueTransformationStep, so that step gets null for every binding while this bean
		// is the one injected.
		return json -> null;
	}

	// Declared as a bean so connectedSystemsTemplateFunctions can receive it by type and hand it
	// to CastConfigurationDescriptorFunction.
	@Bean
	public RpaBindingJsonMapper bindingJsonMapper() {
		// Both directions return null for any argument. CastConfigurationDescriptorFunction
		// receives this mapper in connectedSystemsTemplateFunctions, so it gets null from every
		// call.
		return new RpaBindingJsonMapper() {
			// Value-to-string direction of the mapper.
			@Override
			public String toJson( final Value<?> value ) {
				return null;
			}

			// String-to-value direction, the inverse of toJson; like toJson, it ignores its
			// argument.
			public Value<?> fromJson( final String json ) {
				return null;
			}
		};
	}

	// One factory is shared by both integration pipelines, test connection, OAuth credentials and
	// the connected system configuration pipeline. A change to its arguments reaches all of them.
	@Bean
	public ExecutionContextFactory executionContextFactory( final ConnectedSystemFeatureToggles featureToggles,
			final PluginConfigurationFactory pluginConfigurationFactory, final DataSourceConnectionTester dataSourceConnectionTester, final ConnectedSystemFeatureToggles connectedSystemFeatureToggles ) {
		// The supplier builds a new DocumentDownloadServiceImpl and calls
		// documentServiceFactory.get() each time it is invoked. No document service is obtained
		// when the factory is created, and no two callers share an instance.
		return new ExecutionContextFactory( connectedSystemService, proxyConfigurationData, oAuthTokenService,
				() -> new DocumentDownloadServiceImpl( documentServiceFactory.get() ), pluginConfigurationFactory,
				dataSourceConnectionTester, connectedSystemFeatureToggles );
	}

	// The bean name differs from its type, and pluginConfigurationFactory receives it by type as
	// its only parameter.
	@Bean
	public RpaInternalNameSupplier testRpaInternalNameSupplier() {
		// Returns the same fixed name on every call. pluginConfigurationFactory passes it into
		// every plugin configuration it builds.
		return () -> "for testing only";
	}

	// Taken as a parameter by executionContextFactory, so this bean is created first and plugin
	// configuration reaches integrations through the execution contexts.
	@Bean
	public PluginConfigurationFactory pluginConfigurationFactory( final RpaInternalNameSupplier rpaInternalNameSupplier ) {
		// Combines the two plugin configuration fields with the name supplier.
		// PluginConfigurationFactoryImpl is the implementation behind the
		// PluginConfigurationFactory type that other beans ask for.
		return new PluginConfigurationFactoryImpl( connectedSystemPluginsConfiguration, customConfiguration,
				rpaInternalNameSupplier );
	}

	// The read and write delegates share the single IntegrationExecutionPipeline bean. Only the
	// write delegate also gets serviceContextProvider.
	@Bean
	public ConnectedSystemReadInvokerDelegate connectedSystemReadInvokerDelegate(
			final IntegrationExecutionPipeline integrationExecutionPipeline ) {
		// Receives the v2 registry, the connected system service, the metrics logger, the shared
		// execution pipeline and the Convert field. The pipeline parameter resolves by type to the
		// executionPipeline bean.
		return new ConnectedSystemReadInvokerDelegate( connectedSystemTemplateRegistry,
				connectedSystemService,
				cstfProductMetricsLogger,
				integrationExecutionPipeline,
				convert );
	}

	// Registered in the function supplier under ConnectedSystemServiceInvokerFunction.FN_ID. The
	// read path runs from this function through ProductLoggingStep and the read delegate into the
	// execution pipeline.
	@Bean
	public ConnectedSystemServiceInvokerFunction connectedSystemServiceInvokerFunction(
			final ConnectedSystemReadInvokerDelegate connectedSystemReadInvokerDelegate ) {
		// ProductLoggingStep wraps the delegate, so metrics collection and tracing surround the
		// whole read call.
		TalsatraFunctionPipelineStep<Value> pipeline = new ProductLoggingStep(
				connectedSystemReadInvokerDelegate,
				pluginMetricsAggregatedDataCollector,
				safeTracer
		);

		// The function holds only the wrapping step, so any extra step for read calls has to be
		// inserted around the delegate here.
		return new ConnectedSystemServiceInvokerFunction( pipeline );
	}

	// Its only consumer in this class is the reaction function bean below, which reaches it
	// through a ProductLoggingStep.
	@Bean
	public ConnectedSystemWriteInvokerDelegate connectedSystemWriteInvokerDelegate(
			final IntegrationExecutionPipeline integrationExecutionPipeline ) {
		// The constructor takes serviceContextProvider between the metrics logger and the
		// pipeline, so its argument order differs from the read delegate's.
		return new ConnectedSystemWriteInvokerDelegate(
				connectedSystemTemplateRegistry,
				connectedSystemService,
				cstfProductMetricsLogger,
				serviceContextProvider,
				integrationExecutionPipeline,
				convert
		);
	}

	// The safeTracer parameter shadows the field of the same name, and the logging step below uses
	// the parameter.
	@Bean
	public ConnectedSystemServiceInvokerReactionFunction connectedSystemServiceInvokerReactionFunction(
			final ConnectedSystemWriteInvokerDelegate connectedSystemWriteInvokerDelegate,
			final SafeTracer safeTracer ) {
		// Mirrors the read path: the write delegate is wrapped the same way, with the same
		// collector, so read and write calls are logged alike.
		TalsatraFunctionPipelineStep<Value> pipeline = new ProductLoggingStep(
				connectedSystemWriteInvokerDelegate,
				pluginMetricsAggregatedDataCollector,
				safeTracer
		);

		// The function holds only the wrapping step, never the write delegate itself.
		return new ConnectedSystemServiceInvokerReactionFunction( pipeline );
	}

	// The convert parameter shadows the field. SetupPipelineContextStep gets the parameter, while
	// configDescriptorCloner and the registry still come from fields.
	@Bean
	public IntegrationConfigurationPipeline integrationConfigurationPipeline(
			final ExecutionContextFactory executionContextFactory,
			final OAuthFunctionRetryService oAuthFunctionRetryService,
			final Convert convert ) {
		// Steps go to the pipeline in this order, starting with SetupPipelineContextStep and
		// ending with ExecuteConfigurationStep. PluginTimingStep sits directly before the
		// executing step, as it does in the execution pipeline. SetupExecutionContextStep comes
		// before RetryOAuthStep in both lists. Arrays.asList gives a fixed-size list, so steps can
		// only be added or removed here.
		List<PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, PipelineResult>> stepConstructorList = Arrays.asList(
				SetupPipelineContextStep.getConstructor( connectedSystemService, connectedSystemTemplateRegistry, convert ),
				AutoClosePipelineStep::new,
				MapExceptionConfigurationStep::new,
				SetupExecutionContextStep.getConstructor( executionContextFactory ),
				RetryOAuthStep.getConstructor( oAuthFunctionRetryService, configDescriptorCloner ),
				TokenizeStep::new,
				PluginTimingStep::new,
				ValidateConfigurationStep::new,
				ExecuteConfigurationStep::new
		);
		// The list holds constructor references and factories rather than step instances, and the
		// pipeline receives only this list. Reordering the entries is the only way to change how
		// the steps nest.
		return new IntegrationConfigurationPipeline( stepConstructorList );
	}

	// Built from its own Convert parameter and taken by the delegate step bean, which converts
	// each PipelineResult through it.
	@Bean
	public PipelineResultConverter pipelineResultConverter( final Convert convert ) {
		return new PipelineResultConverter( convert );
	}

	// The bean is named executionPipeline, but both invoker delegates take it by its type.
	@Bean
	public IntegrationExecutionPipeline executionPipeline( final OAuthFunctionRetryService oAuthFunctionRetryService,
			final ExecutionContextFactory executionContextFactory, final RpaBindingDeserializer rpaBindingDeserializer,
			final ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory ) {
		// Steps go to the pipeline in this order, starting with IntegrationEvaluationLoggingStep
		// and ending with ExecuteTemplateStep. AutoClosePipelineStep and the exception mapping
		// step come near the top, as in the configuration pipeline. SetupExecutionContextStep,
		// RetryOAuthStep and PluginTimingStep keep the same relative order as there. Both document
		// steps receive the factory rather than a DocumentService.
		List<PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder>> stepConstructorList = Arrays.asList(
				IntegrationEvaluationLoggingStep.getConstructor( integrationAggregatedDataCollector ),
				ValidateRequiredFieldsStep::new,
				AutoClosePipelineStep::new,
				MapExceptionStep::new,
				LogExecutionStep::new,
				SetupExecutionContextStep.getConstructor( executionContextFactory ),
				RetryOAuthStep.getConstructor( oAuthFunctionRetryService, configDescriptorCloner ),
				FetchDocumentsStep.getConstructor( documentServiceFactory ),
				ProcessReceivedDocumentsStep.getConstructor( documentServiceFactory ),
				UpdateSyncedRecordsStep.getConstructor( recordTypeDefinitionServiceAdapter, immediateSyncService,
						dataClientReservationSupplier, connectedSystemTemplateRegistry, sourceTableUrnGenerator,
						replicaLoadContextBuilderFactory ),
				RpaValueTransformationStep.getConstructor( rpaBindingDeserializer ),
				JdbcConnectedSystemUuidInjectionStep::new,
				PluginTimingStep::new,
				ExecuteTemplateStep::new
		);
		// The same step classes, such as AutoClosePipelineStep, SetupExecutionContextStep and
		// RetryOAuthStep, appear here with IntegrationResponse.Builder as the result type and in
		// the configuration pipeline with PipelineResult. Unlike there, ValidateRequiredFieldsStep
		// runs ahead of AutoClosePipelineStep and the exception mapping step.
		return new IntegrationExecutionPipeline( stepConstructorList );
	}

	// Lets the function pipeline call the integration configuration pipeline. The resulting
	// PipelineResult is turned into a value by pipelineResultConverter.
	@Bean
	public DelegateToIntegrationConfigurationPipelineStep integrationConfigurationDescriptorStep(
			final IntegrationConfigurationPipeline integrationConfigurationPipeline,
			final PipelineResultConverter pipelineResultConverter ) {
		// Receives the Convert field rather than a parameter, alongside the configuration pipeline
		// and the converter bean.
		return new DelegateToIntegrationConfigurationPipelineStep(
				integrationConfigurationPipeline,
				convert,
				pipelineResultConverter
		);
	}

	// Integration configuration path: this function, ProductLoggingStep, the delegate step, the
	// configuration pipeline, then PipelineResultConverter back to a value.
	@Bean
	public GetIntegrationConfigurationDescriptorFunction getIntegrationConfigurationDescriptorFunction(
			final DelegateToIntegrationConfigurationPipelineStep delegateToIntegrationConfigurationPipelineStep ) {
		// ProductLoggingStep wraps the delegate step, so logging and tracing cover the whole
		// configuration pipeline run.
		TalsatraFunctionPipelineStep pipeline = new ProductLoggingStep( delegateToIntegrationConfigurationPipelineStep,
				pluginMetricsAggregatedDataCollector, safeTracer );
		// The function holds only the logging step, so calls always pass through metrics and
		// tracing before the pipeline runs.
		return new GetIntegrationConfigurationDescriptorFunction( pipeline );
	}

	// A bean so that connectedSystemOAuthCredentialsFunction can take one shared mapper instance
	// by type.
	@Bean
	public OAuthConfigurationToTalsatraDictionaryMapper oAuthConfigurationToTalsatraDictionaryMapper() {
		// The encryption string service is handed to the mapper here and to no other bean in this
		// class.
		return new OAuthConfigurationToTalsatraDictionaryMapper( encryptionStringService );
	}

	// Shared by six functions in the supplier: the OAuth, testable, has-integrations,
	// sorted-versions, templates-for-connected-system and descriptor-info functions.
	@Bean
	public ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper( final InfoToTalsatraTypeConverter infoToTalsatraTypeConverter ) {
		// Taking the converter as a parameter makes Spring create the toTalsatraTypeConverter bean
		// before this helper.
		return new ConnectedSystemInfoFunctionHelper( connectedSystemTemplateRegistry, infoToTalsatraTypeConverter );
	}

	// Its only consumer is the final step of the connected system configuration pipeline.
	@Bean
	public ConnectedSystemPropertiesValidator connectedSystemPropertiesValidator() {
		// Built with no arguments, so it depends on no field or bean from this class.
		return new ConnectedSystemPropertiesValidator();
	}

	// Unlike the connected system configuration pipeline, this chain is assembled by nesting
	// constructors directly, so the order of the local variables below fixes the nesting.
	@Bean
	public ConnectedSystemTestConnectionFunction connectedSystemTestConnectionFunction( final ExecutionContextFactory executionContextFactory ) {
		// The chain is built from the inside out. ProductLoggingStep wraps InitializeContextStep,
		// which wraps ToTalsatraValueStep, which wraps ConnectedSystemTimingStep, which wraps the
		// connection test. The timing therefore covers only the test itself, not context setup or
		// the conversion of its result.
		ConnectedSystemTestConnectionStep connectedSystemTestConnectionStep = new ConnectedSystemTestConnectionStep();
		// The generic argument TestConnectionResult ties the timing step's output to the
		// conversion step's input.
		ConnectedSystemTimingStep<TestConnectionResult> timingStep = new ConnectedSystemTimingStep<>( connectedSystemTestConnectionStep );
		// testResultToValue turns the timed TestConnectionResult into a value only after the
		// timing step has returned.
		ToTalsatraValueStep<TestConnectionResult> toTalsatraValueStep = new ToTalsatraValueStep<>( timingStep,
				ConnectedSystemTestConnectionStep::testResultToValue );
		// Context setup uses the v2 registry, the shared execution context factory and the Convert
		// field before the inner steps run.
		InitializeContextStep initializeContextStep = new InitializeContextStep( toTalsatraValueStep,
				connectedSystemTemplateRegistry,
				executionContextFactory,
				convert );
		// The logging step is outermost, so its metrics and trace span include context setup,
		// conversion and the timed test.
		ProductLoggingStep pipeline = new ProductLoggingStep( initializeContextStep, pluginMetricsAggregatedDataCollector, safeTracer );
		// Registered in the supplier under ConnectedSystemTestConnectionFunction.FN_ID.
		return new ConnectedSystemTestConnectionFunction( pipeline );
	}

	// The bean name differs from its type, and connectedSystemConfigurationPipeline receives it by
	// type to convert descriptors into values.
	@Bean
	public ConfigurationDescriptorToValueConverter connectedSystemConfigurationDescriptor( Convert convert ) {
		// Built from the Convert parameter, which shadows the field.
		return new ConfigurationDescriptorToValueConverter( convert );
	}

	// Unlike the hand-built chains, this pipeline receives each wrapper as a lambda that takes the
	// next step. The validator and converter parameters are captured by those lambdas for when the
	// chain is assembled.
	@Bean
	public ConnectedSystemConfigurationPipeline connectedSystemConfigurationPipeline(
			final ExecutionContextFactory executionContextFactory,
			final ConnectedSystemPropertiesValidator connectedSystemPropertiesValidator,
			final ConfigurationDescriptorToValueConverter configurationDescriptorToValueConverter ) {
		// The wrappers are listed outermost first, matching the hand-built test connection and
		// OAuth chains: logging, context, value conversion, timing. The last lambda ignores next,
		// so ConnectedSystemGetConfigurationDescriptorStep always ends the chain and anything
		// listed after it would never run.
		return new ConnectedSystemConfigurationPipeline(
				next -> new ProductLoggingStep( next, pluginMetricsAggregatedDataCollector, safeTracer ),
				next -> new InitializeContextStep( next, connectedSystemTemplateRegistry, executionContextFactory, convert ),
				next -> new ToTalsatraValueStep<>( next, configurationDescriptorToValueConverter ),
				ConnectedSystemTimingStep::new,
				next -> new ConnectedSystemGetConfigurationDescriptorStep( connectedSystemPropertiesValidator, convert )
		);
	}

	// Uses the same pipeline instance as getConnectedSystemConfigurationDescriptorFunction. The
	// JDBC uuid migration below depends on this bean, so it runs through that same logging and
	// timing chain.
	@Bean
	public GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor( ConnectedSystemConfigurationPipeline connectedSystemConfigurationPipeline, ConnectedSystemFeatureToggles connectedSystemFeatureToggles, Convert convert ) {
		// Alongside the shared pipeline, this bean receives the feature toggles and its own
		// Convert parameter.
		return new GetConnectedSystemConfigurationDescriptor( connectedSystemConfigurationPipeline, connectedSystemFeatureToggles, convert );
	}

	// Registered in the supplier under GetConnectedSystemConfigurationDescriptorFunction.FN_ID, so
	// expression calls enter the same pipeline the JDBC migration uses.
	@Bean
	public GetConnectedSystemConfigurationDescriptorFunction getConnectedSystemConfigurationDescriptorFunction(
			ConnectedSystemConfigurationPipeline connectedSystemConfigurationPipeline ) {
		// The function receives only the pipeline, with no toggles or Convert of its own.
		return new GetConnectedSystemConfigurationDescriptorFunction( connectedSystemConfigurationPipeline );
	}

	// Built the same way as test connection, with the OAuth credentials step and the mapper's
	// dictionary conversion in place of the connection test and testResultToValue.
	@Bean
	public ConnectedSystemOAuthCredentialsFunction connectedSystemOAuthCredentialsFunction(
			final OAuthConfigurationToTalsatraDictionaryMapper oAuthConfigurationToTalsatraDictionaryMapper,
			final ExecutionContextFactory executionContextFactory ) {
		// The mapper bean is used twice here: inside the credentials step and as the converter to
		// an Talsatra dictionary. A change to the mapper affects both places.
		ConnectedSystemOAuthCredentialsStep oAuthCredentialsStep = new ConnectedSystemOAuthCredentialsStep(
				oAuthConfigurationToTalsatraDictionaryMapper );
		// The timing step wraps only the credentials step, so the mapping to a dictionary is not
		// timed.
		ConnectedSystemTimingStep<OAuthConfigurationData> timingStep = new ConnectedSystemTimingStep<>(
				oAuthCredentialsStep );
		// The method reference converts the OAuthConfigurationData returned by the timed step into
		// a value after timing ends.
		ToTalsatraValueStep<OAuthConfigurationData> toTalsatraValueStep = new ToTalsatraValueStep<>( timingStep,
				oAuthConfigurationToTalsatraDictionaryMapper::mapToTalsatraDictionary );
		// Context setup matches the test connection chain: the same registry, execution context
		// factory and Convert field.
		InitializeContextStep initializeContextStep = new InitializeContextStep( toTalsatraValueStep,
				connectedSystemTemplateRegistry,
				executionContextFactory,
				convert );
		// ProductLoggingStep is outermost, the same as in the test connection chain.
		ProductLoggingStep pipeline = new ProductLoggingStep( initializeContextStep, pluginMetricsAggregatedDataCollector, safeTracer  );
		// Registered in the supplier under ConnectedSystemOAuthCredentialsFunction.FN_ID.
		return new ConnectedSystemOAuthCredentialsFunction( pipeline );
	}

	// Builds the supplier from 37 entries. Five are pipeline-backed beans taken as parameters,
	// which Spring creates before this method runs; the other 32 are constructed inline from
	// fields and the remaining parameters.
	@Bean
	public FunctionSupplier connectedSystemsTemplateFunctions(
			final ConnectedSystemServiceInvokerFunction connectedSystemServiceInvokerFunction,
			final GetIntegrationConfigurationDescriptorFunction getIntegrationConfigurationDescriptorFunction,
			final ConnectedSystemInfoFunctionHelper connectedSystemInfoFunctionHelper,
			final InfoToTalsatraTypeConverter infoToTalsatraTypeConverter,
			final ConnectedSystemTestConnectionFunction connectedSystemTestConnectionFunction,
			final GetConnectedSystemConfigurationDescriptorFunction getConnectedSystemConfigurationDescriptorFunction,
			final ConnectedSystemOAuthCredentialsFunction connectedSystemOAuthCredentialsFunction,
			final CstfTypeService cstfTypeService,
			final CommentFactory commentFactory,
			final TypeRegistry typeRegistry,
			final ValueMapperFactory valueMapperFactory,
			final ConnectedSystemFeatureToggles featureToggles,
			final RpaBindingJsonMapper rpaBindingJsonMapper,
			final ConnectedSystemTemplateLogoProvider connectedSystemTemplateLogoProvider
	) {

		// Guava's ImmutableMap.Builder.build() throws IllegalArgumentException on a duplicate key.
		// Every FN_ID here must be distinct, or the context fails to start. Pipeline-backed
		// functions come in as shared beans, while the others are created here and exist only
		// inside this map.
		final ImmutableMap<Id, com.torneno.core.expr.fn.Function> functions =
				ImmutableMap.<Id, com.torneno.core.expr.fn.Function>builder()
						.put( GetConnectedSystemTemplateInfoFunction.FN_ID,
								new GetConnectedSystemTemplateInfoFunction( connectedSystemTemplateRegistry ) )
						.put( GetAllConnectedSystemIdsForIntegrationFunction.FN_ID,
								new GetAllConnectedSystemIdsForIntegrationFunction( connectedSystemTemplateRegistry ) )
						.put( GetConnectedSystemIdForIntegrationFunction.FN_ID,
								new GetConnectedSystemIdForIntegrationFunction( connectedSystemTemplateRegistry ) )
						.put( GetIntegrationIdForMigrationFunction.FN_ID,
								new GetIntegrationIdForMigrationFunction( connectedSystemTemplateRegistry ) )
						.put( ConnectedSystemConvertFromUIFormToStoredFormFunction.FN_ID,
								new ConnectedSystemConvertFromUIFormToStoredFormFunction( convert ) )
						.put( ConnectedSystemConvertFromStoredFormToUIFormFunction.FN_ID,
								new ConnectedSystemConvertFromStoredFormToUIFormFunction( convert ) )
						.put( ConnectedSystemHasInvalidExpressionsFunction.FN_ID,
								new ConnectedSystemHasInvalidExpressionsFunction() )
						.put( ConnectedSystemServiceInvokerFunction.FN_ID, connectedSystemServiceInvokerFunction )
						.put( GetConnectedSystemConfigurationDescriptorFunction.FN_ID,
								getConnectedSystemConfigurationDescriptorFunction )
						.put( GetIntegrationTemplatesForConnectedSystemFunction.FN_ID,
								new GetIntegrationTemplatesForConnectedSystemFunction( connectedSystemTemplateRegistry ) )
						.put( GetSiblingIntegrationTemplatesFunction.FN_ID,
								new GetSiblingIntegrationTemplatesFunction( connectedSystemTemplateRegistry ) )
						.put( GetIntegrationConfigurationDescriptorFunction.FN_ID,
								getIntegrationConfigurationDescriptorFunction )
						.put( ConnectedSystemTestConnectionFunction.FN_ID, connectedSystemTestConnectionFunction )
						.put( GetConnectedSystemTemplateLogoFunction.FN_ID,
								new GetConnectedSystemTemplateLogoFunction( connectedSystemTemplateLogoProvider ) )
						.put( ConnectedSystemGetLogoForPickerFunction.FN_ID, new ConnectedSystemGetLogoForPickerFunction() )
						.put( GetRegisteredConnectedSystemTemplates.FN_ID,
								new GetRegisteredConnectedSystemTemplates( connectedSystemTemplateRegistry, infoToTalsatraTypeConverter ) )
						.put( CreateInitialStateForLocalTypeFunction.FN_ID,
								new CreateInitialStateForLocalTypeFunction( convert ) )
						.put( GetTalsatraTypeNameFunction.FN_ID,
								new GetTalsatraTypeNameFunction( convert, cstfTypeService ) )
						.put( ConnectedSystemOAuthCredentialsFunction.FN_ID,
								connectedSystemOAuthCredentialsFunction )
						.put( ConnectedSystemIsOAuthFunction.FN_ID,
								new ConnectedSystemIsOAuthFunction(
										connectedSystemInfoFunctionHelper ) )
						.put( ConnectedSystemIsTestableFunction.FN_ID,
								new ConnectedSystemIsTestableFunction( connectedSystemInfoFunctionHelper ) )
						.put( ConnectedSystemIntegrationIsOAuthMissingTokenFunction.FN_ID,
								new ConnectedSystemIntegrationIsOAuthMissingTokenFunction(
										oAuthTokenService,
										connectedSystemTemplateRegistry,
										connectedSystemService ) )
						.put( CastConfigurationDescriptorFunction.FN_ID,
								new CastConfigurationDescriptorFunction(
										featureToggles,
										typeRegistry,
										rpaBindingJsonMapper ) )
						.put( ConnectedSystemHasIntegrationsFunction.FN_ID,
								new ConnectedSystemHasIntegrationsFunction( connectedSystemInfoFunctionHelper ) )
						.put( SoftCastIntegrationFunction.FN_ID,
								new SoftCastIntegrationFunction( convert ) )
						.put( IntegrationIsWriteFunction.FN_ID,
								new IntegrationIsWriteFunction( connectedSystemTemplateRegistry ) )
						.put( GetSortedConnectedSystemTemplateVersions.FN_ID,
								new GetSortedConnectedSystemTemplateVersions( connectedSystemInfoFunctionHelper ) )
						.put( ValidateOAuthDataFunction.FN_ID, new ValidateOAuthDataFunction() )
						.put( GetCommonNameFunction.FN_ID, new GetCommonNameFunction() )
						.put( GetConnectedSystemTemplatesForConnectedSystem.FN_ID,
								new GetConnectedSystemTemplatesForConnectedSystem( connectedSystemInfoFunctionHelper ) )
						.put( GetConnectedSystemTemplateDescriptorInfoFunction.FN_ID,
								new GetConnectedSystemTemplateDescriptorInfoFunction( connectedSystemInfoFunctionHelper ) )
						.put( GenerateExpressionForConnectedSystemTypeFunction.FN_ID,
								new GenerateExpressionForConnectedSystemTypeFunction( commentFactory, convert, cstfTypeService ) )
						.put( ConnectedSystemConvertEvaluatedConfigDescriptorToUIFormFunction.FN_ID,
								new ConnectedSystemConvertEvaluatedConfigDescriptorToUIFormFunction( convert ) )
						.put( ConnectedSystemsMergeDictionariesFunction.FN_ID,
								new ConnectedSystemsMergeDictionariesFunction()
						)
						.put( PruneHiddenFieldsFromState.FN_ID,
								new PruneHiddenFieldsFromState( convert, valueMapperFactory )
						)
						.put( NullifyEncryptedFieldsStateValue.FN_ID,
								new NullifyEncryptedFieldsStateValue( valueMapperFactory )
						)
						.put( IsDataSourceConnectedSystemCreationEnabled.FN_ID,
								new IsDataSourceConnectedSystemCreationEnabled( featureToggles )
						)
						.build();

		// The map is immutable once built, so the function set is fixed for the life of the
		// context.
		return new FunctionSupplier( functions );
	}

	// One retry service instance feeds RetryOAuthStep in both the configuration and the execution
	// pipelines.
	@Bean
	public OAuthFunctionRetryService oAuthFunctionRetryService() {
		// Uses the same token service as the OAuth missing-token function and the execution
		// context factory.
		return new OAuthFunctionRetryService( oAuthTokenService );
	}

	// The bean name differs from its type. The info helper and the supplier both take it by type.
	@Bean
	public InfoToTalsatraTypeConverter toTalsatraTypeConverter() {
		// Holds the v2 registry, as the helper and the registered-templates function that receive
		// it do.
		return new InfoToTalsatraTypeConverter( connectedSystemTemplateRegistry );
	}

	// A bean so that the supplier can take it by type for
	// GenerateExpressionForConnectedSystemTypeFunction.
	@Bean
	public CommentFactory commentFactory() {
		// Created with no dependencies from this class.
		return new CommentFactory();
	}

	// A no-argument bean that no other bean method in this class takes as a parameter.
	@Bean
	public SqlIntegrationExecutor sqlIntegrationExecutor() {
		// Built without fields or parameters from this class.
		return new SqlIntegrationExecutor();
	}

	// The return type is the SqlIntegrationConfiguration interface, so injection points ask for
	// the interface while this implementation is what gets built.
	@Bean
	public SqlIntegrationConfiguration sqlIntegrationConfiguration() {
		// Created with no dependencies from this class.
		return new SqlIntegrationConfigurationImpl();
	}

	// @Order on a bean method places this bean among others of its type when they are injected as
	// an ordered collection, with lower values first.
	@Bean
	@Order( 10 )
	public JdbcConnectedSystemUuidFieldMigration jdbcConnectedSystemUuidFieldMigration(
			Convert convert,
			GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor,
			ConnectedSystemFeatureToggles connectedSystemFeatureToggles ) {
		// Depends on GetConnectedSystemConfigurationDescriptor, so this migration reads
		// descriptors through the shared connected system configuration pipeline and its
		// ExecutionContextFactory.
		return new JdbcConnectedSystemUuidFieldMigration( convert, getConnectedSystemConfigurationDescriptor, connectedSystemFeatureToggles );
	}
}
