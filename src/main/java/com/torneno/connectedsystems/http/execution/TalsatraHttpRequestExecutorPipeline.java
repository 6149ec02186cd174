/*
 * Runs one HTTP integration call end to end. Both public entry points build logging data and a
 * diagnostic builder, then validateAndExecuteHttpRequest looks up the connected system, checks the
 * URL and method, and calls TalsatraHttpRequestExecutor inside a tracing span. After the call it
 * records timing, product metrics and aggregated data, and the raw result is then passed through
 * HttpPipeline with a PipelineContext. The write path is driven by an HttpExecutionContext and its
 * flags, while the read path uses a script context's diagnostics setting and cached process id.
 * One DiagnosticBuilder instance is shared by the executor, the metric loggers and the post-call
 * pipeline.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.http.HttpContentTypeChoices;
import com.torneno.connectedsystems.http.converter.OutboundIntegrationMetadata;
import com.torneno.connectedsystems.http.execution.pipeline.HttpPipeline;
import com.torneno.connectedsystems.http.execution.pipeline.PipelineContext;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.connectedsystems.http.functions.IntegrationOutputExecutor;
import com.torneno.connectedsystems.metrics.BinaryDocumentSizeMetricsLogger;
import com.torneno.connectedsystems.monitoring.IntegrationAggregatedDataCollectorAdapter;
import com.torneno.connectedsystems.monitoring.IntegrationLoggingData;
import com.torneno.core.API;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.util.FluentDictionary;
import com.torneno.features.FeatureToggleClient;
import com.torneno.integration.logging.HttpRequestResponseLoggingType;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.IntegrationLoggingConfigurationData;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.util.BundleUtils;
import com.google.api.client.http.HttpStatusCodes;

import java.util.Collections;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalsatraHttpRequestExecutorPipeline {
    /**
     * Resource bundle keys for a missing URL and an unsupported method; getErrorMessage resolves
     * them in the current user's locale.
     */
    private static final String NULL_URL_BODY = "httpread.missingUrlError";
    private static final String INVALID_METHOD_ERROR = "httpread.invalidMethodError";
    private static final Logger LOG = LoggerFactory.getLogger(TalsatraHttpRequestExecutorPipeline.class);

    private final TalsatraHttpRequestExecutor talsatraHttpRequestExecutor;
    private final ServiceContextProvider serviceContextProvider;
    private final HttpPipeline httpPipeline;
    private final HttpIntegrationProductMetricsLogger httpIntegrationProductMetricsLogger;
    private final IntegrationAggregatedDataCollectorAdapter integrationAggregatedDataCollector;
    private final ConnectedSystemService connectedSystemService;
    private final SafeTracer safeTracer;
    private final BinaryDocumentSizeMetricsLogger binaryDocumentSizeMetricsLogger;
    private final IntegrationLoggingConfigurationData integrationLoggingConfigurationData;
    private final FeatureToggleClient featureToggleClient;


    /**
     * Stores each injected collaborator as given; nothing is computed or checked at construction.
     */
    public TalsatraHttpRequestExecutorPipeline(TalsatraHttpRequestExecutor talsatraHttpRequestExecutor,
                                             ServiceContextProvider serviceContextProvider,
                                             HttpPipeline httpPipeline,
                                             HttpIntegrationProductMetricsLogger httpIntegrationProductMetricsLogger,
                                             IntegrationAggregatedDataCollectorAdapter integrationAggregatedDataCollector,
                                             ConnectedSystemService connectedSystemService,
                                             SafeTracer safeTracer,
                                             BinaryDocumentSizeMetricsLogger binaryDocumentSizeMetricsLogger,
                                             FeatureToggleClient featureToggleClient,
                                             IntegrationLoggingConfigurationData integrationLoggingConfigurationData) {
        this.talsatraHttpRequestExecutor = talsatraHttpRequestExecutor;
        this.serviceContextProvider = serviceContextProvider;
        this.httpPipeline = httpPipeline;
        this.httpIntegrationProductMetricsLogger = httpIntegrationProductMetricsLogger;
        this.integrationAggregatedDataCollector = integrationAggregatedDataCollector;
        this.connectedSystemService = connectedSystemService;
        this.safeTracer = safeTracer;
        this.binaryDocumentSizeMetricsLogger = binaryDocumentSizeMetricsLogger;
        this.featureToggleClient = featureToggleClient;
        this.integrationLoggingConfigurationData = integrationLoggingConfigurationData;
    }

    /**
     * Write entry point. Diagnostics detail follows the httpDiagnosticEnabled flag, which counts
     * as false when absent. The call runs with isWrite true, and the post-call pipeline gets a
     * null script context.
     */
    public Value<Dictionary> executeHttpRequestWithoutScriptContext(HttpExecutionContext httpExecutionContext,
                                                                    Dictionary sharedParameters,
                                                                    Dictionary parameters,
                                                                    String connectedSystemUuid,
                                                                    OutboundIntegrationMetadata metadata,
                                                                    Optional<IntegrationOutputExecutor> integrationOutputExecutor) {
        IntegrationLoggingData loggingData = new IntegrationLoggingData(metadata.getUuid());
        loggingData.setProcessId(httpExecutionContext.getProcessId());
        DiagnosticBuilder diagnosticBuilder = getDiagnosticBuilder(httpExecutionContext.getFlagDefaultFalse("httpDiagnosticEnabled"));
        Value<Dictionary> result = validateAndExecuteHttpRequest(
                sharedParameters,
                parameters,
                connectedSystemUuid,
                diagnosticBuilder,
                httpExecutionContext,
                true,
                loggingData,
                metadata);
        return executeHttpPipelineAfterCall(integrationOutputExecutor, diagnosticBuilder, null, result);
    }

    /**
     * Read entry point. The process id and diagnostics setting come from the script context, and a
     * new execution context with an empty flag map is built, so every flag reads as false. The
     * same script context is then handed to the post-call pipeline.
     */
    public Value<Dictionary> executeHttpRequestWithScriptContext(TalsatraScriptContext scriptContext,
                                                                 Dictionary sharedParameters,
                                                                 Dictionary parameters,
                                                                 String connectedSystemUuid,
                                                                 OutboundIntegrationMetadata metadata,
                                                                 Optional<IntegrationOutputExecutor> integrationOutputExecutor) {
        IntegrationLoggingData loggingData = new IntegrationLoggingData(metadata.getUuid());
        String processId = getProcessId(scriptContext);
        loggingData.setProcessId(processId);
        DiagnosticBuilder diagnosticBuilder = getDiagnosticBuilder(scriptContext);
        Value<Dictionary> result = validateAndExecuteHttpRequest(
                sharedParameters,
                parameters,
                connectedSystemUuid,
                diagnosticBuilder,
                new HttpExecutionContext(processId, Collections.emptyMap()),
                false,
                loggingData,
                metadata);
        return executeHttpPipelineAfterCall(integrationOutputExecutor, diagnosticBuilder, scriptContext, result);
    }

    private String getProcessId(TalsatraScriptContext scriptContext) {
        // A missing cached process id becomes an empty string, matching the HttpExecutionContext
        // convention for calls made outside a process; any other object is turned into text with
        // String.valueOf.
        Object cachedObject = scriptContext.getCachedObject("CallIntegrationNodeProcessId");
        return cachedObject == null ? "" : String.valueOf(cachedObject);
    }

    private void setTracingTags(CloseableSpan span,
                                String connectedSystemUuid,
                                OutboundIntegrationMetadata outboundIntegrationMetadata,
                                Value result) {
        // Tags are set only for a real, non-no-op span. The connected system UUID is skipped when
        // blank, and the memory weight is added only when the result is non-null.
        if (span != null && !span.isNoOp()) {
            safeTracer.setTag(AllowedStringTags.integrationType, "http@0.0.0");
            if(StringUtils.isNotBlank(connectedSystemUuid)) {
                safeTracer.setTag(AllowedStringTags.connectedSystemUuid, connectedSystemUuid);
            }
            safeTracer.setTag(AllowedStringTags.integrationUuid, outboundIntegrationMetadata.getUuid());
            if (!Value.isNull(result)) {
                safeTracer.setTag("memory weight", result.getMemoryWeight());
            }
        }
    }

    private Value<Dictionary> validateAndExecuteHttpRequest(Dictionary sharedParameters,
                                                            Dictionary parameters,
                                                            String connectedSystemUuid,
                                                            DiagnosticBuilder diagnosticBuilder,
                                                            HttpExecutionContext httpExecutionContext,
                                                            boolean isWrite,
                                                            IntegrationLoggingData loggingData,
                                                            OutboundIntegrationMetadata outboundIntegrationMetadata) {

        // Lookup, URL check and method check all happen before the span opens, so a missing URL or
        // unsupported method throws before any request is made or timed.
        Optional<ConnectedSystem> connectedSystemOptional = getConnectedSystem(connectedSystemUuid);
        validateUrl(sharedParameters, connectedSystemOptional);
        // The reassigned parameters, possibly with GET added as the method, are what the executor
        // and the metric loggers receive.
        parameters = updateParametersMethodIfNecessary(parameters);

        loggingData.setUsername(serviceContextProvider.get().getName());

        String methodName = isWrite ? "ExecuteWriteIntegration" : "ExecuteReadIntegration";

        // The span is closed by try-with-resources even when the executor throws. In that case the
        // end mark, the 404 logging and all metrics below are skipped.
        try (CloseableSpan span = safeTracer.createCloseableSpanIfParent(methodName)) {
            // The start mark must come before the executor call and the end mark before build(),
            // so the built Diagnostic covers the whole evaluation.
            diagnosticBuilder.markTotalExpressionEvaluationStartTime();
            Value<Dictionary> result = talsatraHttpRequestExecutor.executeHttpRequest(sharedParameters, parameters, connectedSystemOptional,
                    diagnosticBuilder, httpExecutionContext, isWrite, loggingData, outboundIntegrationMetadata);

            setTracingTags(span, connectedSystemUuid, outboundIntegrationMetadata, result);

            // Only a recorded status of 404 triggers an error log; a null status is caught by the
            // null check before unboxing.
            if (loggingData.getStatusCode() != null && 404 == loggingData.getStatusCode()) {
                if (connectedSystemOptional.isPresent()) {
                    // With a connected system, the logged URL is its shared baseUrl followed by
                    // the integration's relativePath, e.g. baseUrl "/api" and relativePath
                    // "/items" give "/api/items"; without shared config parameters an empty string
                    // is logged.
                    LOG.error("Could not authenticate with the connected system (UUID: {}) or connect to the external system at the specified URL ({}). Check that the credentials in the connected system are correct and test the connection.",
                            connectedSystemUuid,
                            connectedSystemOptional.get().getSharedConfigParameters() != null ?
                                    "" + (((Dictionary) API.typedValueToValue(connectedSystemOptional.get().getSharedConfigParameters())
                                            .getValue()).getValue("baseUrl")) +
                                            sharedParameters.getAtKey("relativePath")
                                    :
                                    "");
                }
                else {
                    // Without a connected system, the integration's own url shared parameter is
                    // logged, or an empty string when the shared parameters are null.
                    LOG.error("The integration \"{}\" could not authenticate with the external system or connect to it at the specified URL ({}). Check that the credentials in the integration are correct and test the connection.",
                            outboundIntegrationMetadata.getName(),
                            !sharedParameters.isNull()?sharedParameters.getAtKey("url"):"");
                }
            }

            diagnosticBuilder.markTotalExpressionEvaluationEndTime();
            // build() is called once here for the metrics and again for the aggregated collector,
            // both times after the end mark.
            logMetricsAfterExecution(
                    sharedParameters,
                    parameters,
                    connectedSystemOptional,
                    isWrite,
                    result,
                    diagnosticBuilder.build(),
                    loggingData,
                    outboundIntegrationMetadata.isRequestResponseLoggingEnabled());
            integrationAggregatedDataCollector.logIntegrationExecutionData(diagnosticBuilder.build(), loggingData);
            return result;
        }
    }

    private void logMetricsAfterExecution(Dictionary sharedParameters,
                                          Dictionary parameters,
                                          Optional<ConnectedSystem> connectedSystemOptional,
                                          boolean isWrite,
                                          Value<Dictionary> result,
                                          Diagnostic diagnostic,
                                          IntegrationLoggingData integrationLoggingData,
                                          boolean isRequestResponseLoggingEnabled
    ) {
        // Multipart form data counts as a combined integration and also bumps the aggregated read
        // or write counter. Every other content type goes to the separate read or write logger
        // instead.
        String paramsContentType = getParamsContentType(parameters);
        if (HttpContentTypeChoices.MULTIPART_FORM_DATA.value().equals(paramsContentType)) {
            this.httpIntegrationProductMetricsLogger.logCombinedIntegration(parameters);
            if (isWrite) {
                ProductMetricsAggregatedDataCollector.recordData("integration.execution.[system.http].write");
            } else {
                ProductMetricsAggregatedDataCollector.recordData("integration.execution.[system.http].read");
            }
        } else {
            if (isWrite) {
                this.httpIntegrationProductMetricsLogger.logWriteIntegration(parameters);
            } else {
                this.httpIntegrationProductMetricsLogger.logReadIntegration(parameters);
            }
        }

        // The auth type comes from the connected system when one was found, or else from an
        // authType shared parameter cast to a string with the default session. When there is
        // neither, no auth type is logged.
        if (connectedSystemOptional.isPresent()) {
            ConnectedSystem cs = connectedSystemOptional.get();
            HttpIntegrationProductMetricsLogger.logConnectedSystemAuthType(cs, result);
        } else if (sharedParameters.containsKey("authType")) {
            HttpIntegrationProductMetricsLogger.logIntegrationAuthType((String) Type.STRING.castStorage(sharedParameters.getValue("authType"), DefaultSession.getDefaultSession()));
        }

        // Log metrics when request/response logging is enabled.
        if (featureToggleClient.isFeatureEnabled("ae.data-integrations.http-logging.round-trip")
                && integrationLoggingConfigurationData.getHttpLoggingType() != HttpRequestResponseLoggingType.NONE
                && isRequestResponseLoggingEnabled) {
            // All three must hold: the round-trip feature toggle is on, the configured logging
            // type is not NONE, and logging is turned on for this integration.
            HttpIntegrationProductMetricsLogger.logIntegrationHttpRequestResponseLoggingEnabled();
        }

        //Log large binary document traffic when the response is a success
        Integer statusCode = integrationLoggingData.getStatusCode();
        // HttpStatusCodes.isSuccess accepts 200 through 299, so a 201 logs request-side binary
        // size metrics while a 404 or a missing status does not; the response-side metrics below
        // run regardless of status.
        if (statusCode != null && HttpStatusCodes.isSuccess(statusCode)){
            binaryDocumentSizeMetricsLogger.logLargeBinaryDocRequestMetrics(parameters, diagnostic);
        }

        binaryDocumentSizeMetricsLogger.logLargeBinaryDocResponseMetrics(result, diagnostic);
    }

    private void validateUrl(Dictionary sharedParameters, Optional<ConnectedSystem> connectedSystemOptional) {
        // A missing url key becomes an empty string, so blank and absent URLs are treated alike.
        String url = Optional.ofNullable(sharedParameters.getAtKey("url")).orElse("").toString();
        Value isInheritedUrl = sharedParameters.getValue("isInheritedUrlOptionSelected");
        // The flag counts only when its value equals the value held by Value.TRUE; any other value
        // means the URL is not inherited.
        boolean isInheritOptionSelected = Value.TRUE.getValue().equals(isInheritedUrl.getValue());

        // The inherited URL only counts when a connected system was found
        isInheritOptionSelected = connectedSystemOptional.isPresent() && isInheritOptionSelected;

        // Without an inherited URL, an explicit URL is required
        if (!isInheritOptionSelected && StringUtils.isBlank(url)) {
            // For example, with inherit selected but no connected system found and url "  ", the
            // call ends here with the localized missing-URL message.
            String errorMsg = getErrorMessage(NULL_URL_BODY);
            throw new ExpressionRuntimeException(errorMsg);
        }
    }

    /**
     * A blank method is replaced by GET in a dictionary built from the given one. An unsupported
     * method throws with the localized invalid-method message, and a supported method returns the
     * same parameters instance.
     */
    Dictionary updateParametersMethodIfNecessary(Dictionary parameters) {
        // The cast expects the method to be stored as a String; a null method is treated as blank
        // by isBlank and so defaults to GET.
        String method = (String) parameters.getAtKey("method");
        if (StringUtils.isBlank(method)) {
            return FluentDictionary.fromExistingDictionary(parameters)
                    .put("method", Type.STRING.valueOf("GET"))
                    .toDictionary();
        } else if (!HttpMethods.isSupportedMethod(method)) {
            String errorMsg = getErrorMessage(INVALID_METHOD_ERROR);
            throw new ExpressionRuntimeException(errorMsg);
        }
        return parameters;
    }

    private String getErrorMessage(String invalidMethodError) {
        // The argument is a bundle key, not a message; the text comes from the integration
        // designer bundle in the current user's locale.
        ResourceBundle bundle = BundleUtils.getBundle("text.java.com.torneno.core.designer.integration", serviceContextProvider.get().getLocale());
        return BundleUtils.getText(bundle, invalidMethodError);
    }

    private String getParamsContentType(Dictionary parameters) {
        // The content type is cast to a string in a session built from the current user's locale
        // and time zone, then compared against the multipart choice by the caller.
        Value parametersContentTypeValue = parameters.getDevariantValue("contentType");
        Session session = new SessionImpl(serviceContextProvider.get().getLocale(), serviceContextProvider.get().getTimeZone());
        return (String) Type.STRING.castStorage(parametersContentTypeValue, session);
    }

    private Value<Dictionary> executeHttpPipelineAfterCall(Optional<IntegrationOutputExecutor> integrationOutputExecutor,
                                                           DiagnosticBuilder diagnosticBuilder,
                                                           TalsatraScriptContext scriptContext,
                                                           Value result) {
        // Bundles the optional output executor, the current service context, the script context
        // (null on the write path) and the same diagnostic builder used during the call, so the
        // post-call steps see that call's diagnostics.
        PipelineContext pipelineContext = new PipelineContext(integrationOutputExecutor,
                serviceContextProvider.get(),
                scriptContext,
                diagnosticBuilder);

        // The pipeline's return value, not the raw executor result, is what both public entry
        // points return.
        return httpPipeline.pipe(result, pipelineContext);
    }

    /**
     * A null context counts as diagnostics disabled.
     */
    public DiagnosticBuilder getDiagnosticBuilder(TalsatraScriptContext context) {
        boolean diagnosticsEnabled = isDiagnosticsEnabled(context);
        return getDiagnosticBuilder(diagnosticsEnabled);
    }

    private boolean isDiagnosticsEnabled(TalsatraScriptContext context) {
        return context != null
                && context.getDiagnostics().isEnabled("com.talsatra.integration.httpcore.http-diagnostics");
    }

    public DiagnosticBuilder getDiagnosticBuilder(boolean diagnosticsEnabled) {
        // Enabled diagnostics get an IntegrationDesignerDiagnosticBuilder tied to the service
        // context; otherwise a TimingDiagnosticBuilder is used.
        return diagnosticsEnabled ?
                new IntegrationDesignerDiagnosticBuilder(serviceContextProvider) :
                new TimingDiagnosticBuilder();
    }

    /**
     * A blank UUID means no connected system and yields empty. Otherwise the current version is
     * fetched inside SpringSecurityContextHelper.runAsAdmin. Being protected, this lookup can be
     * overridden by a subclass.
     */
    protected Optional<ConnectedSystem> getConnectedSystem(String connectedSystemUuid) {
        if (!StringUtils.isBlank(connectedSystemUuid)) {
            Optional<ConnectedSystem> connectedSystemOptional = (Optional<ConnectedSystem>) SpringSecurityContextHelper.runAsAdmin(() -> {
                ConnectedSystem connectedSystem = connectedSystemService.getVersion(connectedSystemUuid, ContentConstants.VERSION_CURRENT);
                return Optional.of(connectedSystem);
            });
            return connectedSystemOptional;
        }
        return Optional.empty();
    }
}
