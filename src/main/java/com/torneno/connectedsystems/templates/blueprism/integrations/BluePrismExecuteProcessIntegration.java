/*
 * Runs a remote process over SOAP and builds the designer form for choosing it and entering its
 * inputs. getConfiguration reads the host from the connected system, lists the available processes
 * as a dropdown, and once one is chosen fetches its WSDL to add input properties and a read-only
 * description. execute turns the remaining form values into a SOAP envelope, sends it, and returns
 * the result with request, response, timing and error diagnostics. The localizer field is set at
 * the start of getConfiguration and read by the helpers it calls, so those helpers rely on
 * getConfiguration having run first.
 */
package com.torneno.connectedsystems.templates.blueprism.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateType;
import com.torneno.connectedsystems.templates.blueprism.BluePrismClient;
import com.torneno.connectedsystems.templates.blueprism.BluePrismConnectionErrorFactory;
import com.torneno.connectedsystems.templates.blueprism.BluePrismDiagnosticsFactory;
import com.torneno.connectedsystems.templates.blueprism.BluePrismIntegrationErrorFactory;
import com.torneno.connectedsystems.templates.blueprism.BluePrismLocalizer;
import com.torneno.connectedsystems.templates.blueprism.BluePrismResponse;
import com.torneno.connectedsystems.templates.blueprism.BluePrismResponseMapper;
import com.torneno.connectedsystems.templates.blueprism.BluePrismSoapClient;
import com.torneno.connectedsystems.templates.blueprism.BluePrismSoapGenerator;
import com.torneno.connectedsystems.templates.blueprism.ProcessOrObjectInfo;
import com.torneno.connectedsystems.templates.blueprism.SoapRequestContext;
import com.torneno.connectedsystems.templates.blueprism.WsdlResult;
import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismHttpException;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.GetProcessesOrObjectResult;
import com.torneno.connectedsystems.templates.blueprism.objecthandling.HtmlParseException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.jdom2.Element;
import org.jdom2.JDOMException;

@TemplateId(name = "BluePrismExecuteProcessIntegration")
@IntegrationTemplateType(IntegrationTemplateRequestPolicy.WRITE)
public class BluePrismExecuteProcessIntegration extends SimpleIntegrationTemplate {

    /**
     * Key of the dropdown property; its stored value is the selected process URL, because each
     * choice's value is the process info's URL.
     */
    public static final String PROCESS_KEY = "processKey";
    /**
     * Key of the read-only description property. getRequestData strips both this key and
     * PROCESS_KEY, so neither ends up in the SOAP envelope.
     */
    public static final String PROCESS_INFO_KEY = "processInfoKey";

    /**
     * Builds a new client for each call from the context's proxy data; every use below closes it
     * with try-with-resources.
     */
    private final Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory;
    private final BluePrismSoapClient bluePrismSoapClient;

    private final BluePrismSoapGenerator bluePrismSoapGenerator;
    /**
     * Not final: getConfiguration replaces it on every call using the designer locale.
     * getProcessDropdown and getBluePrismProcessInfos read it, so it is null until
     * getConfiguration has run.
     */
    private BluePrismLocalizer bluePrismLocalizer;

    /**
     * The listing client wraps an HTTP client built from the proxy data after ProxyDataConverter
     * converts it.
     */
    public BluePrismExecuteProcessIntegration() {
        this.bluePrismClientFactory = proxy -> BluePrismClient.create(new InternalHttpClientBase(ProxyDataConverter.convert(proxy)));
        this.bluePrismSoapClient = new BluePrismSoapClient();
        this.bluePrismSoapGenerator = new BluePrismSoapGenerator();
    }

    /**
     * The listing client and the SOAP client both draw on the same HTTP client factory, so one
     * factory controls all outgoing HTTP.
     */
    public BluePrismExecuteProcessIntegration(final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
                                              final BluePrismSoapGenerator bluePrismSoapGenerator) {
        this.bluePrismClientFactory = proxy -> BluePrismClient.create(httpClientFactory.apply(proxy));
        this.bluePrismSoapClient = new BluePrismSoapClient(httpClientFactory, new BluePrismResponseMapper());
        this.bluePrismSoapGenerator = bluePrismSoapGenerator;
    }

    /**
     * Takes every collaborator directly, with no wrapping.
     */
    @VisibleForTesting
    public BluePrismExecuteProcessIntegration(final Function<ProxyConfigurationData, BluePrismClient> bluePrismClientFactory,
                                              final BluePrismSoapClient soapClient,
                                              final BluePrismSoapGenerator bluePrismSoapGenerator) {
        this.bluePrismClientFactory = bluePrismClientFactory;
        this.bluePrismSoapClient = soapClient;
        this.bluePrismSoapGenerator = bluePrismSoapGenerator;
    }

    @Override
    protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
                                                   SimpleConfiguration connectedSystemConfiguration,
                                                   PropertyPath updatedProperty,
                                                   ExecutionContext executionContext) {
        // Create the localizer to be used throughout this execution:
        this.bluePrismLocalizer = new BluePrismLocalizer(executionContext.getDesignerLocale());
        // The process URL may be null on the first pass, before the user has picked anything.
        String host = connectedSystemConfiguration.getValue("host");
        String selectedProcessUrl = integrationConfiguration.getValue(PROCESS_KEY);

        GetProcessesOrObjectResult getProcessesOrObjectResult = null;
        // Without a host, the dropdown is created with no choices only if it is missing, so an
        // existing dropdown stays. The whole form is then made read-only and one form-level error
        // is returned, with no network call.
        if (host == null) {
            if (integrationConfiguration.getProperty(PROCESS_KEY) == null) {
                integrationConfiguration.setProperties(getProcessDropdown(Collections.emptyList()));
            }
            setPropertiesReadOnly(integrationConfiguration);
            return integrationConfiguration.setErrors(
                Collections.singletonList(bluePrismLocalizer.getText("integration.validationError.connectedSystemRequired")));
        } else {
            // Failures come back as error results rather than exceptions, so the result is
            // non-null from here on.
            getProcessesOrObjectResult = getBluePrismProcessInfos(executionContext, host);
        }

        // Matched by URL equality. A stored URL that is no longer listed gives an empty Optional,
        // so no description property is added below.
        Optional<ProcessOrObjectInfo> selectedProcessInfo =
            getChosenProcessInfo(selectedProcessUrl, getProcessesOrObjectResult.getProcessOrObjectInfo());

        // Runs on both outcomes: an error result makes the form read-only, and success replaces
        // the dropdown with the fresh choices.
        setProcessPropertyHostNotNull(integrationConfiguration, getProcessesOrObjectResult);

        WsdlResult wsdlResult = null;
        // The WSDL is fetched only when a process is selected and the listing succeeded. A failed
        // listing has already put its error on the form.
        if (selectedProcessUrl != null && !getProcessesOrObjectResult.isErrorResponse()) {
            // The client is closed before wsdlResult is inspected. Only the WSDL fetch runs inside
            // the try block.
            try (BluePrismClient bluePrismClient = bluePrismClientFactory.apply(executionContext.getProxyConfigurationData())) {
                wsdlResult = bluePrismClient.getWsdlResult(host, selectedProcessUrl);
            }
            if (wsdlResult.isErrorResponse()) {
                // WSDL errors are attached to the process property so they appear on the dropdown,
                // not on the whole form.
                integrationConfiguration.setErrors(PROCESS_KEY, wsdlResult.getValidationMessages());
            } else {
                // Register the WSDL's local types, then append the process description and the WSDL-derived properties:
                integrationConfiguration.setErrors(PROCESS_KEY, new ArrayList<>());
                // Local types are registered before any property that may refer to them is set.
                wsdlResult.getLocalTypeDescriptors().forEach(this::localTypeProperty);

                List<PropertyDescriptor> allProperties = new ArrayList<>();
                allProperties.addAll(integrationConfiguration.getProperties());
                // The description is placed after the existing properties and before the WSDL
                // properties, and only when the selected URL matched a listed process.
                selectedProcessInfo.ifPresent(info -> allProperties.add(getProcessDescription()));
                allProperties.addAll(wsdlResult.getPropertyDescriptors());
                integrationConfiguration.setProperties(allProperties.toArray(new PropertyDescriptor[0]));
                selectedProcessInfo.ifPresent(info -> {
                    // A null or empty description is replaced by a localized placeholder text.
                    String description = Strings.isNullOrEmpty(info.getDescription()) ?
                            bluePrismLocalizer.getText("integration.processInfo.emptyDescriptionValue") :
                            info.getDescription();
                    integrationConfiguration.setValue(PROCESS_INFO_KEY, description);
                });
            }
        }
        return integrationConfiguration;
    }

    private void setProcessPropertyHostNotNull(SimpleConfiguration integrationConfiguration,
                                               GetProcessesOrObjectResult getProcessesOrObjectResult) {
        // An error result gives a single form-level message and a read-only form. Success sets the
        // choices and clears the form-level errors.
        if (getProcessesOrObjectResult.isErrorResponse()) {
            integrationConfiguration.setErrors(Collections.singletonList(getProcessesOrObjectResult.getValidationMessage()));
            setPropertiesReadOnly(integrationConfiguration);
        } else {
            integrationConfiguration.setProperties(getProcessDropdown(getProcessesOrObjectResult.getProcessOrObjectInfo()));
            integrationConfiguration.setErrors(new ArrayList<>());
        }
    }

    private void setPropertiesReadOnly(SimpleConfiguration integrationConfiguration) {
        // Makes read-only every property currently on the configuration, including any
        // WSDL-derived ones.
        integrationConfiguration.getProperties().forEach(p -> p.update(pd -> pd.isReadOnly(true)));
    }

    private GetProcessesOrObjectResult getBluePrismProcessInfos(ExecutionContext executionContext, final String webservice) {
        final ProxyConfigurationData proxyConfigurationData = executionContext.getProxyConfigurationData();
        if (webservice == null || webservice.isEmpty()) {
            return GetProcessesOrObjectResult.createError(bluePrismLocalizer.getText("error.connection.hostUrlBlank"));
        }

        String loweredHostUri = webservice.toLowerCase();
        if (!loweredHostUri.startsWith("http://") && !loweredHostUri.startsWith("https://")) {
            return GetProcessesOrObjectResult.createError(bluePrismLocalizer.getText("error.connection.hostUrlIllegalProtocol"));
        }

        try (BluePrismClient bluePrismClient = bluePrismClientFactory.apply(proxyConfigurationData)) {
            final List<ProcessOrObjectInfo> processes = bluePrismClient.getProcessInfo(webservice);
            return GetProcessesOrObjectResult.createSuccess(processes);
        } catch (URISyntaxException | JDOMException | IOException | BluePrismHttpException | IllegalArgumentException | HtmlParseException e) {
            String errorMessage = new BluePrismConnectionErrorFactory(executionContext.getDesignerLocale()).getErrorMessage(e);
            return GetProcessesOrObjectResult.createError(errorMessage);
        }
    }

    /**
     * Choice names are shown and URLs are stored. RefreshPolicy.ALWAYS makes a new selection
     * trigger getConfiguration again, which loads that process's WSDL.
     */
    private TextPropertyDescriptor getProcessDropdown(List<ProcessOrObjectInfo> processInfos) {
        return textProperty(PROCESS_KEY)
                .choices(processInfoAsChoice(processInfos))
                .label(bluePrismLocalizer.getText("integration.process.label"))
                .description(bluePrismLocalizer.getText("integration.process.description"))
                .refresh(RefreshPolicy.ALWAYS)
                .isRequired(true)
                .build();
    }

    private Optional<ProcessOrObjectInfo> getChosenProcessInfo(String processUrl, List<ProcessOrObjectInfo> processInfos) {
        // Returns the first match when URLs repeat. A null processUrl matches nothing, because
        // equals(null) is false.
        return processInfos.stream().filter(info -> info.getUrl().equals(processUrl)).findFirst();
    }

    /**
     * Read-only and without a label; getConfiguration fills in its value.
     */
    private TextPropertyDescriptor getProcessDescription() {
        return textProperty(PROCESS_INFO_KEY)
                .isReadOnly(true)
                .build();
    }

    private Choice[] processInfoAsChoice(List<ProcessOrObjectInfo> processInfos) {
        return processInfos.stream().map(info -> Choice.builder()
                .name(info.getName())
                .value(info.getUrl())
                .build()).toArray(Choice[]::new);
    }

    @Override
    @SuppressWarnings("PMD.CyclomaticComplexity")
    protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
                                          SimpleConfiguration connectedSystemConfiguration,
                                          ExecutionContext executionContext) {
        // Credentials come from the connected system and the process URL from the form. execute
        // does not use the localizer field.
        SoapRequestContext executeProcessRequest = getBluePrismExecutionInfo(connectedSystemConfiguration.toConfiguration(), integrationConfiguration);

        // Everything left at the root of the form after the two selector keys are removed becomes
        // SOAP input.
        Map<String, PropertyState> requestDataStateMap = getRequestData(integrationConfiguration.toConfiguration());

        // The envelope is built from the input values and the process name taken from the request
        // context.
        Element soapRequestEnvelope = bluePrismSoapGenerator.createSoapEnvelope(requestDataStateMap, executeProcessRequest.getProcessOrObjectName());

        Locale designerLocale = executionContext.getDesignerLocale();
        BluePrismDiagnosticsFactory bluePrismDiagnosticsFactory = new BluePrismDiagnosticsFactory(designerLocale);

        //REQUEST DIAGNOSTIC
        final Map<String, Object> requestTabDiagnostic = bluePrismDiagnosticsFactory.createRequestTabDiagnostic(executeProcessRequest, soapRequestEnvelope.clone());

        // The request diagnostic was built from a clone of the envelope, so it holds a separate
        // copy rather than the element that is sent.
        IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder = IntegrationDesignerDiagnostic.builder();
        diagnosticBuilder.addRequestDiagnostic(requestTabDiagnostic);
        // Timing starts after the request diagnostic is built, so it measures only sendRequest and
        // the response diagnostic. For example, a start of 1000 and an end of 1350 records 350 ms.
        Long startTime = System.currentTimeMillis();
        BluePrismResponse blueprismResponse =
            bluePrismSoapClient.sendRequest(soapRequestEnvelope,
                executeProcessRequest,
                executionContext.getProxyConfigurationData());

        final Map<String, Object> responseTabDiagnostic = bluePrismDiagnosticsFactory.createResponseTabDiagnostic(blueprismResponse);
        diagnosticBuilder.addResponseDiagnostic(responseTabDiagnostic);
        diagnosticBuilder.addExecutionTimeDiagnostic(System.currentTimeMillis() - startTime);
        // On success the response map is returned as the integration result, with the diagnostics
        // attached.
        if (!blueprismResponse.isError()) {
            return IntegrationResponse.forSuccess(blueprismResponse.getResultMap())
                    .withDiagnostic(diagnosticBuilder.build())
                    .build();
        }
        // The error is built twice. The designer-locale copy goes into the diagnostics and the
        // execution-locale copy into the response.
        IntegrationError errorWithDesignerLocale =
                new BluePrismIntegrationErrorFactory(designerLocale).getIntegrationError(blueprismResponse.getException());
        IntegrationError errorWithExecutionLocale = new BluePrismIntegrationErrorFactory(executionContext.getExecutionLocale())
                .getIntegrationError(blueprismResponse.getException());
        diagnosticBuilder.addErrorDiagnostic(errorWithDesignerLocale);
        return IntegrationResponse.forError(errorWithExecutionLocale).withDiagnostic(diagnosticBuilder.build()).build();
    }

    /**
     * Removes the two selector keys from the map returned by the root state and returns that same
     * map.
     */
    private Map<String, PropertyState> getRequestData(final ConfigurationDescriptor integrationConfigDescriptor) {
        final PropertyState rootState = integrationConfigDescriptor.getRootState();
        Map<String, PropertyState> stateMap = rootState.getValue();
        stateMap.remove(PROCESS_KEY);
        stateMap.remove(PROCESS_INFO_KEY);
        return stateMap;
    }

    @SuppressWarnings("unchecked")
    private static <T> T getValueForKey(ConfigurationDescriptor configurationDescriptor, String key) {
        if (configurationDescriptor == null) {
            return null;
        }
        final PropertyState propertyState = configurationDescriptor.getRootState();
        return (T) propertyState.getValueAtPath(new PropertyPath(key));
    }

    @SuppressWarnings("unchecked")
    private SoapRequestContext getBluePrismExecutionInfo(final ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                         final SimpleConfiguration integrationConfiguration) {
        // Host, username and password are read by key from the connected system. The form's types
        // are passed on with the credentials and process URL so the SOAP client has them for the
        // request.
        final String host = getValueForKey(connectedSystemConfigDescriptor, "host");
        final String username = getValueForKey(connectedSystemConfigDescriptor, "username");
        final String password = getValueForKey(connectedSystemConfigDescriptor, "password");
        final String selectedProcessUrl = integrationConfiguration.getValue(PROCESS_KEY);
        return new SoapRequestContext(username, password, host, selectedProcessUrl, integrationConfiguration.toConfiguration().getTypes());
    }
}
