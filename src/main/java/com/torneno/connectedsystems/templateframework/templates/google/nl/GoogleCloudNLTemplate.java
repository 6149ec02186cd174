/*
 * Builds the designer configuration for a Natural Language integration, runs the analysis, and
 * tests the connection. getConfigurationDescriptor makes a fresh root type in the designer locale.
 * It pairs that type with state that is either regenerated from the existing state or defaulted to
 * plain-text input, and it resets the analyses text every time. execute reads the root state into
 * properties and sends them through a client made per call from the proxy data. It returns the
 * parsed response or an error, together with request, response and timing diagnostics.
 * testConnection reads the API key and hands it to the connection tester, which uses the same
 * client factory.
 */
package com.torneno.connectedsystems.templateframework.templates.google.nl;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.templates.google.GoogleDiagnosticsLocalizer;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.InternalConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;
import com.torneno.connectedsystems.templateframework.templates.shared.PropertyStateUtils;
import com.torneno.connectedsystems.templateframework.templates.shared.TemplateLocalizer;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 *  Google Natural Language Connected System Template
 */
public final class GoogleCloudNLTemplate extends InternalConnectedSystemTemplate {
    /**
     * Identifier passed to the template info built in getInfo.
     */
    public static final String PLUGIN_ID = "system.google.nl";

    /**
     * Shared by execute and the connection tester; each apply builds a new client around a new
     * HTTP client for the given proxy data, so no client state carries over between calls.
     */
    private final Function<ProxyConfigurationData, GoogleNLClient> googleHttpClientFactory =
            proxyConfigurationData -> new GoogleNLClient(new CstfHttpClient(proxyConfigurationData));

    @Override
    public LegacyConnectedSystemTemplateInfo getInfo(Locale locale) {

        // Unlike the description, the display name is the same in every locale.
        String displayName = "Google Cloud Natural Language";
        GoogleNLLocalizer localizer = new GoogleNLLocalizer(locale);

        String description = localizer.getCsInfoDescription();

        List<String> logoPathsList = Arrays.asList("obj_outbound_integration_gnl80px.png");

        return new LegacyConnectedSystemTemplateInfo(PLUGIN_ID, displayName, description, logoPathsList);
    }

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor, PropertyPath updatedProperty, ExecutionContext executionContext) {
        // The type descriptor is rebuilt on every call so its labels follow the current designer
        // locale.
        GoogleNLLocalTypeFactory googleLocalNLTypeFactory = new GoogleNLLocalTypeFactory(executionContext.getDesignerLocale());

        LocalTypeDescriptor localTypeDescriptor = googleLocalNLTypeFactory.createRootTypeDescriptor();

        // State is generated against the new type, so stored values stay aligned with the type
        // just built.
        PropertyState propertyState = getGoogleNLState(currentConfigurationDescriptor, localTypeDescriptor, executionContext);

        return ConfigurationDescriptor.builder()
                .withType(localTypeDescriptor)
                .withState(propertyState)
                .build();
    }

    /**
     * Returns the state for the descriptor, reusing stored values when there are any and defaults
     * otherwise.
     */
    private PropertyState getGoogleNLState(ConfigurationDescriptor currentConfigurationDescriptor,
                                           LocalTypeDescriptor localTypeDescriptor,
                                           ExecutionContext executionContext) {

        GoogleNLLocalizer googleNLLocalizer = new GoogleNLLocalizer(executionContext.getDesignerLocale());

        NonTokenizingStateGenerator stateGenerator = new NonTokenizingStateGenerator(localTypeDescriptor);

        PropertyState propertyState;
        // A null descriptor or an empty state map counts as a first-time configuration; otherwise
        // the stored root state is carried into the new type, starting from the empty root path.
        if(currentConfigurationDescriptor != null && !currentConfigurationDescriptor.getState().isEmpty()) {
            PropertyState rootState = currentConfigurationDescriptor.getRootState();
            propertyState = stateGenerator.generateFromExistingState(localTypeDescriptor, rootState, new PropertyPath());
        }
        else {
            propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);

            // Stored as the enum name string, which mapToProperties later reads back from the same
            // "inputType" key.
            propertyState.setValueAtPath(new PropertyPath("inputType"), DocumentType.PLAIN_TEXT.name());
        }

        // Set after both branches, so any stored analyses text is overwritten and always matches
        // the current designer locale.
        propertyState.setValueAtPath(new PropertyPath("selectAnalyses"), googleNLLocalizer.getAnalysesText());

        return propertyState;
    }

    @Override
    public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
        PropertyState rootState = configurationDescriptor.getRootState();
        GoogleNLProperties googleNlProperties = mapToProperties(rootState);
        IntegrationResponse.Builder integrationResponseBuilder;
        IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder = IntegrationDesignerDiagnostic.builder();

        // Timing starts before the client is built, so client construction counts toward the
        // reported execution time.
        long startTime = System.currentTimeMillis();
        Map<String, Object> requestTabDiagnostic = new LinkedHashMap<>();
        Map<String, Object> responseTabDiagnostic = new LinkedHashMap<>();

        GoogleNLClient googleNLClient = googleHttpClientFactory.apply(executionContext.getProxyConfigurationData());

        long endTime;
        try {
            // An empty or null key makes the client throw MissingFieldsException before any
            // request is sent, and the catch below reports it.
            Map<String, Object> responseMap = googleNLClient.execute((String) PropertyStateUtils.getValueForKey(rootState, "apiKey"),
                    googleNlProperties);

            // endTime is set separately in each branch, so elapsed time is reported on both
            // success and failure.
            endTime = System.currentTimeMillis();
            integrationResponseBuilder = IntegrationResponse.forSuccess(responseMap);
        } catch (URISyntaxException | IOException | HttpException | MissingFieldsException e) {
            // Two factories are used: the designer-locale error goes into the diagnostic shown to
            // the designer, and the execution-locale error is the one returned in the response.
            GoogleNLErrorFactory localizedErrorFactory = new GoogleNLErrorFactory(executionContext.getDesignerLocale());
            GoogleNLErrorFactory defaultErrorFactory = new GoogleNLErrorFactory(executionContext.getExecutionLocale());
            IntegrationError internationalizedError = localizedErrorFactory.getIntegrationError(e);
            IntegrationError error = defaultErrorFactory.getIntegrationError(e);

            endTime = System.currentTimeMillis();

            diagnosticBuilder.addErrorDiagnostic(internationalizedError);
            integrationResponseBuilder = IntegrationResponse.forError(error);
        }

        // Copied after the try/catch so diagnostics appear on failures too; they stay empty when
        // the client failed before a response body was read, for example on a missing key.
        requestTabDiagnostic.putAll(googleNLClient.getRequestTabDiagnostic());
        responseTabDiagnostic.putAll(googleNLClient.getResponseTabDiagnostic());

        TemplateLocalizer localizer = new GoogleNLLocalizer(executionContext.getDesignerLocale());
        GoogleDiagnosticsLocalizer diagnosticsLocalizer = new GoogleDiagnosticsLocalizer(localizer);

        diagnosticBuilder.addRequestDiagnostic(
                diagnosticsLocalizer.localizeRequestTabDiagnostic(requestTabDiagnostic)
        );
        diagnosticBuilder.addResponseDiagnostic(
                diagnosticsLocalizer.localizeResponseTabDiagnostic(responseTabDiagnostic)
        );
        // Elapsed milliseconds, for example a start of 1000 and an end of 1350 gives 350.
        diagnosticBuilder.addExecutionTimeDiagnostic(endTime - startTime);

        return integrationResponseBuilder
                .withDiagnostic(diagnosticBuilder.build())
                .build();
    }

    @Override
    public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
        Map<String, PropertyState> currentState = configurationDescriptor.getState();

        // The state map is wrapped in a new state so that the key can be read by its full path
        // under "root".
        PropertyPath apiKeyPath = new PropertyPath("root", "apiKey");
        PropertyState rootState = DomainSpecificLanguage.state().setValue(currentState);
        String apiKey = (String) rootState.getValueAtPath(apiKeyPath);

        // Passing the same factory means the test builds its client through the same proxy path as
        // execute.
        GoogleNLConnectionTester googleNLConnectionTester = new GoogleNLConnectionTester(googleHttpClientFactory);

        return googleNLConnectionTester.testConnection(apiKey, executionContext);
    }

    @Override
    public Set<String> getConnectedSystemKeys() {
        // The API key is the only connected-system key.
        return new HashSet<>(Arrays.asList(
                "apiKey"
        ));
    }

    /**
     * Each stored value is cast to the type the builder expects; the input type stays the enum
     * name string that was set as the default.
     */
    private GoogleNLProperties mapToProperties(PropertyState rootState) {
        return new GoogleNLProperties.Builder()
                .extractEntities((Boolean) PropertyStateUtils.getValueForKey(rootState, "extractEntities"))
                .extractEntitySentiment((Boolean) PropertyStateUtils.getValueForKey(rootState, "extractEntitySentiment"))
                .extractDocumentSentiment((Boolean) PropertyStateUtils.getValueForKey(rootState, "extractDocumentSentiment"))
                .extractSyntax((Boolean) PropertyStateUtils.getValueForKey(rootState, "extractSyntax"))
                .classifyText((Boolean) PropertyStateUtils.getValueForKey(rootState, "classifyText"))
                .language((String) PropertyStateUtils.getValueForKey(rootState, "language"))
                .documentType((String) PropertyStateUtils.getValueForKey(rootState, "inputType"))
                .content((String) PropertyStateUtils.getValueForKey(rootState, "content"))
                .build();
    }
}
