/*
 * Runs one Google Cloud Translate call for an integration and wraps the outcome as an
 * IntegrationResponse, while subclasses supply the typed request and the diagnostic tabs.
 * executeTranslateApiRequest builds the service from the connected-system settings and proxy data,
 * then calls executeRequest. It turns the typed Response into a JSON string and then into a map
 * for the success payload. The hooks run in this order: createRequestTab, executeRequest,
 * createResponseTab, and the two tab hooks run only when diagnostics are enabled. An IOException,
 * TranslateException or IllegalArgumentException from these steps becomes an error response, while
 * other exceptions propagate to the caller.
 */
package com.torneno.connectedsystems.templates.googletranslate.integrations;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.invocation.generics.GenericResponseDetailsProvider;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.torneno.connectedsystems.templates.googletranslate.ExceptionMapper;
import com.torneno.connectedsystems.templates.googletranslate.TranslateFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateException;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Configuration is the parsed integration input handed to each hook, and Response is the typed
 * result of the call, which Jackson must be able to serialize.
 */
public abstract class AbstractRequestExecutor<Configuration, Response> {

    private final TranslateFactory translateFactory;
    /**
     * Builds a Localizer per call from a locale, so one executor can localize the returned error
     * for the execution locale and the diagnostics for the designer locale.
     */
    private final Function<Locale, Localizer> localizerFactory;

    public AbstractRequestExecutor(TranslateFactory translateFactory,
                                   Function<Locale, Localizer> localizerFactory) {
        this.translateFactory = translateFactory;
        this.localizerFactory = localizerFactory;
    }

    public IntegrationResponse executeTranslateApiRequest(GSAConfiguration gsaConfiguration,
                                                          ExecutionContext executionContext,
                                                          Configuration configuration) {
        IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder = IntegrationDesignerDiagnostic.builder();
        // Created unstarted so that, if a failure happens before the request is sent, the catch
        // block sees it not running and records no execution time.
        Stopwatch stopwatch = Stopwatch.createUnstarted();

        try {

            if (executionContext.isDiagnosticsEnabled()) {
                diagnosticBuilder.addRequestDiagnostic(createRequestTab(gsaConfiguration, configuration));
            }

            Translate translateService = translateFactory.createTranslateService(gsaConfiguration, executionContext.getProxyConfigurationData());

            // Started only after the request tab and the service are built, so the measured time
            // begins at the API call; it is never stopped, so each elapsed read gives the time up
            // to that read.
            stopwatch.start();
            Response result = executeRequest(translateService, configuration);

            if (executionContext.isDiagnosticsEnabled()) {
                diagnosticBuilder.addExecutionTimeDiagnostic(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            }
            // Jackson serialization can throw JsonProcessingException, a subclass of IOException,
            // which the catch below turns into an error response.
            String responseJson = getResponseJson(result);
            if (executionContext.isDiagnosticsEnabled()) {
                diagnosticBuilder.addResponseDiagnostic(createResponseTab(responseJson));
            }

            // The payload is the JSON read back as a HashMap, so the Response must serialize to a
            // JSON object; the diagnostic is built even when diagnostics are off, with nothing
            // added to it.
            return IntegrationResponse.forSuccess(getResponseMap(responseJson))
                    .withDiagnostic(diagnosticBuilder.build())
                    .build();
        } catch (IOException | TranslateException | IllegalArgumentException e) {
            if (executionContext.isDiagnosticsEnabled()) {
                addTimingsIfTranslateCallMade(diagnosticBuilder, stopwatch);
            }

            // The returned error text uses the execution locale, while addErrorDiagnostic maps the
            // same exception again with the designer locale for the designer's view.
            Localizer executionLocalizer = localizerFactory.apply(executionContext.getExecutionLocale());
            ExceptionMapper exceptionMapper = new ExceptionMapper(executionLocalizer);
            IntegrationError integrationError = exceptionMapper.mapException(e);
            addErrorDiagnostic(executionContext, diagnosticBuilder, e);
            return IntegrationResponse.forError(integrationError)
                    .withDiagnostic(diagnosticBuilder.build())
                    .build();
        }
    }

    protected abstract Map<String, Object> createRequestTab(GSAConfiguration gsaConfiguration, Configuration configuration) throws IOException;

    protected abstract Response executeRequest(Translate translateService, Configuration configuration) throws IOException;

    protected abstract Map<String, Object> createResponseTab(String responseJson) throws IOException;

    private void addTimingsIfTranslateCallMade(IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder, Stopwatch stopwatch) {
        if (stopwatch.isRunning()) {
            diagnosticBuilder.addExecutionTimeDiagnostic(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }
    }

    private String getResponseJson(Response result) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(result);
    }

    private void addErrorDiagnostic(ExecutionContext executionContext, IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder, Exception e) {
        if (executionContext.isDiagnosticsEnabled()) {
            Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
            ExceptionMapper designerExceptionMapper = new ExceptionMapper(localizer);
            IntegrationError diagnosticError = designerExceptionMapper.mapException(e);

            ResponseDetailsProvider responseDetailsProvider = new GenericResponseDetailsProvider(localizer);
            diagnosticBuilder.addResponseDiagnostic(responseDetailsProvider.getResponseDetails(null, e));
            diagnosticBuilder.addErrorDiagnostic(diagnosticError);
        }
    }

    private Map<String, Object> getResponseMap(String responseJson) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(responseJson, new TypeReference<HashMap<String, Object>>() {
        });
    }

}
