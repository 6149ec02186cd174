/*
 * Runs the Vision image analysis integration. It builds the designer form, and at run time it
 * turns the saved form state into an annotate request, sends it with the connected system's API
 * key and returns the parsed JSON reply. Each run records its request, response, error and timing
 * diagnostics in one builder, labelled in the designer locale. Failures from request building,
 * from the HTTP call and from a Vision error inside a reply all become an IntegrationResponse
 * error; a URISyntaxException is rethrown as a RuntimeException instead.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;
import com.torneno.connectedsystems.templateframework.templates.google.GoogleDiagnosticsLocalizer;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpRequestResponseUtils;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

@TemplateId(name = "analyze")
@IntegrationTemplateType(IntegrationTemplateRequestPolicy.READ)
public class VisionIntegrationTemplate implements IntegrationTemplate {

    /**
     * Built once per template from the injected HTTP client and reused by every execute call.
     */
    private final VisionClient visionClient ;

    public VisionIntegrationTemplate(CstfHttpClient cstfHttpClient) {
        this.visionClient = new VisionClient(cstfHttpClient);
    }

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                                                              ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                              PropertyPath updatedProperty,
                                                              ExecutionContext executionContext) {

        LocalTypeFactory googleLocalVisionTypeFactory = new LocalTypeFactory(executionContext.getDesignerLocale());
        // Null for a new or empty form, otherwise the saved root state; either way it is passed to
        // the type factory when the form type is built.
        PropertyState state = getInitialState(integrationConfigDescriptor);
        LocalTypeDescriptor localTypeDescriptor = googleLocalVisionTypeFactory.createIntegrationRootTypeDescriptor(state);
        // The state is rebuilt against the type just created, starting from defaults for an empty
        // form and from the saved root state otherwise.
        PropertyState propertyState = VisionUtils.getGoogleVisionState(integrationConfigDescriptor, localTypeDescriptor, executionContext);
        // Runs after state generation, so the defaults are written into the state that is
        // returned.
        googleLocalVisionTypeFactory.generateDefaultValuesAtPropertyState(propertyState);

        return ConfigurationDescriptor.builder().withType(localTypeDescriptor).withState(propertyState).build();
    }

    private PropertyState getInitialState(ConfigurationDescriptor integrationConfigDescriptor) {
        // Uses the same emptiness test as VisionUtils.getGoogleVisionState.
        if (integrationConfigDescriptor == null || integrationConfigDescriptor.getState().isEmpty()) {
             return null;
        }

        return integrationConfigDescriptor.getRootState();
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                       ConfigurationDescriptor connectedSystemConfigDescriptor,
                                       ExecutionContext executionContext) {

        PropertyState rootState = integrationConfigDescriptor.getRootState();
        PropertyState csRootState = connectedSystemConfigDescriptor.getRootState();
        // The API key belongs to the connected system, not the integration, so it is read from the
        // second descriptor.
        String apiKey = (String) csRootState.getValueAtPath(new PropertyPath("apiKey"));

        AnnotateImageRequestFactory requestFactory = new AnnotateImageRequestFactory(executionContext.getDesignerLocale());
        IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder = IntegrationDesignerDiagnostic.builder();
        // Stays null until just before the HTTP call. The catch block uses this to skip timing
        // when the failure happened while the request was being built.
        Long startTime = null;

        try {
            Map<String, Object> requestMap = requestFactory.generateAnnotateImageRequest(rootState);
            // A second map is built only for display in diagnostics; the map that is actually sent
            // is requestMap.
            Map<String, Object> diagnosticRequestMap = requestFactory.generateAnnotateImageRequestForDiagnostics(rootState);
            Map<String, Object> responseMap = null;

            VisionDiagnosticsFactory diagnosticsFactory = new VisionDiagnosticsFactory();
            Map<String, Object> requestTabDiagnostic = diagnosticsFactory.createRequestTabDiagnostic(diagnosticRequestMap);
            GoogleDiagnosticsLocalizer diagnosticsLocalizer = new VisionDiagnosticsLocalizer(executionContext.getDesignerLocale());
            // Added before the call, so the request tab appears even when sending fails.
            diagnosticBuilder.addRequestDiagnostic(diagnosticsLocalizer.localizeRequestTabDiagnostic(requestTabDiagnostic));

            startTime = System.currentTimeMillis();
            HttpResponse httpResponse = visionClient.execute(apiKey, requestMap);

            // The body is read into a string once and then reused for both the response tab and
            // parsing.
            String responseJson = EntityUtils.toString(httpResponse.getEntity());
            Map<String, Object> responseTabDiagnostic = HttpRequestResponseUtils.buildResponseTab(httpResponse, responseJson);
            // Recorded before the error check, so a reply that carries a Vision error still shows
            // on the response tab.
            diagnosticBuilder.addResponseDiagnostic(diagnosticsLocalizer.localizeResponseTabDiagnostic(responseTabDiagnostic));

            responseMap = HttpRequestResponseUtils.convertResponseInJsonToMap(responseJson);
            // Throws HttpException when the first response entry holds an error, which sends
            // control to the catch block whatever the HTTP status was.
            VisionUtils.checkGoogleUnhandledException(responseMap, httpResponse);

            // The elapsed milliseconds cover sending, reading, parsing and the error check.
            diagnosticBuilder.addExecutionTimeDiagnostic(System.currentTimeMillis() - startTime);

            return IntegrationResponse.forSuccess(responseMap).withDiagnostic(diagnosticBuilder.build()).build();
        } catch (IOException | HttpException | MissingFieldsException | DocumentSizeException e) {
            // Two factories are used: the designer-locale error goes into the diagnostics, and the
            // execution-locale error is the one the response returns.
            VisionErrorFactory localizedErrorFactory = new VisionErrorFactory(executionContext.getDesignerLocale());
            VisionErrorFactory defaultErrorFactory = new VisionErrorFactory(executionContext.getExecutionLocale());
            IntegrationError internationalizedError = localizedErrorFactory.getIntegrationError(e);
            IntegrationError error = defaultErrorFactory.getIntegrationError(e);
            diagnosticBuilder.addErrorDiagnostic(internationalizedError);
            // Timing is added only when the failure happened at or after the start of the HTTP
            // call.
            if (startTime != null) {
                diagnosticBuilder.addExecutionTimeDiagnostic(System.currentTimeMillis() - startTime);
            }
            return IntegrationResponse.forError(error).withDiagnostic(diagnosticBuilder.build()).build();
        } catch (URISyntaxException e) {
            // Only the message is kept; the caught exception is not attached as the cause.
            throw new RuntimeException(e.getMessage());
        }
    }
}
