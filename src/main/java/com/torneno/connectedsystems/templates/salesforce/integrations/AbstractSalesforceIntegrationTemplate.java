/*
 * Base class for Salesforce integration templates that produces the design-time configuration and
 * runs the request, choosing a path by the connected system's template key. Username-password
 * connected systems go through authAndDelegate. It fetches an access token, wraps the execution
 * context with it and calls the shared template method, making a second attempt if the token has
 * expired. executeTemplate checks required fields, builds the request through the subclass, sends
 * it with a per-call HTTP client and maps the reply, recording diagnostics when they are enabled.
 * On the username-password path, the Authorization header is then removed from the diagnostics
 * before metadata is injected.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.auth.AuthorizationResponse;
import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.bootstrap.response.TemplateResponse;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.torneno.connectedsystems.templates.salesforce.ConfigurationResponse;
import com.torneno.connectedsystems.templates.salesforce.ExceptionErrorMapperFactory;
import com.torneno.connectedsystems.templates.salesforce.ExecutionContextImpl;
import com.torneno.connectedsystems.templates.salesforce.HttpRequestFactory;
import com.torneno.connectedsystems.templates.salesforce.HttpResponseMapper;
import com.torneno.connectedsystems.templates.salesforce.MissingTextFieldsResponseMapper;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConfigurationClient;
import com.torneno.connectedsystems.templates.salesforce.SalesforceLocalizer;
import com.torneno.connectedsystems.templates.salesforce.SalesforceTypeMapper;
import com.torneno.connectedsystems.templates.salesforce.SalesforceUpLocalizer;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Subclasses must supply the required field keys, the HTTP request and the template configuration.
 * They may override injectMetadata and isMetadataFieldRequired to change the defaults.
 */
public abstract class AbstractSalesforceIntegrationTemplate extends SimpleIntegrationTemplate {

    // API Version
    public static final String SALESFORCE_API_VERSION = "v55.0";

    // REST API
    public static final String SALESFORCE_API_ENDPOINT = "/services/data/"
            + SALESFORCE_API_VERSION + "/sobjects/";

    /**
     * The Endpoint, Method and Body labels are used as keys in the diagnostic request map, next to
     * the raw header names.
     */
    public static final String REQUEST_TAB_ENDPOINT_LABEL = "Endpoint";

    public static final String REQUEST_TAB_METHOD_LABEL = "Method";

    public static final String REQUEST_TAB_BODY_LABEL = "Body";

    /**
     * Caps how many times a token is fetched and the template method is run. With 2, an
     * ExpiredTokenException gets exactly one retry, and after that the expired-token error is
     * returned.
     */
    private static final int TOKEN_RETRIEVAL_ATTEMPTS = 2;
    /**
     * Localization key whose title, message and detail make up the error returned once every
     * attempt has hit an expired token.
     */
    public static final String ERROR_EXPIRED_TOKEN = "error.expiredToken";

    /**
     * The connected system template key for salesforce's username password method, which
     * requires exchanging username and password for auth token.
     */
    protected static final String SALESFORCE_USERNAME_PASSWORD_CONNECTED_SYSTEM = "SalesforceUsernamePasswordConnectedSystem";

    /**
     * Shared with subclasses for building requests. The default constructor also hands this same
     * instance to the configuration client.
     */
    protected final HttpRequestFactory httpRequestFactory;

    protected SalesforceConfigurationClient salesforceConfigurationClient;

    /**
     * Called once per execution with the context's proxy data. The client it returns is closed
     * when executeTemplate leaves its try block.
     */
    private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
    private final UsernamePasswordAuthenticator authenticator;

    /**
     * Lets callers supply the client factory, configuration client and authenticator. The request
     * factory is still always created here.
     */
    public AbstractSalesforceIntegrationTemplate(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
            SalesforceConfigurationClient salesforceConfigurationClient, UsernamePasswordAuthenticator authenticator) {
        this.httpClientFactory = httpClientFactory;
        this.httpRequestFactory = new HttpRequestFactory();
        this.salesforceConfigurationClient = salesforceConfigurationClient;
        this.authenticator = authenticator;
    }

    /**
     * Default wiring: proxy data is converted for the base HTTP client, and the configuration
     * client shares this factory and the same request factory.
     */
    public AbstractSalesforceIntegrationTemplate() {
        this.httpClientFactory = proxyData -> new InternalHttpClientBase(ProxyDataConverter.convert(proxyData));
        this.httpRequestFactory = new HttpRequestFactory();
        this.salesforceConfigurationClient = new SalesforceConfigurationClient(httpClientFactory, httpRequestFactory);
        this.authenticator = new UsernamePasswordAuthenticator();
    }

    /**
     * With no connected system, returns the integration descriptor with a localized "connected
     * system required" error and every root property read-only. Otherwise it picks the
     * username-password or the plain template path.
     */
    @Override
    protected SimpleConfiguration getConfiguration(SimpleConfiguration integrationConfiguration,
                                                   SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
                                                   ExecutionContext executionContext) {
        if (connectedSystemConfiguration == null) {

            SalesforceUpLocalizer localizer = SalesforceUpLocalizer.createInstance(executionContext.getDesignerLocale());
            String missingCSMessage = localizer.getText("integration.validationError.connectedSystemRequired");

            return getIntegrationDescriptorWithErrors(integrationConfiguration, executionContext,
                    Collections.singletonList(missingCSMessage));
        }
        // Only an exact match on the username-password key sends the call through token retrieval;
        // any other key, including null, uses the subclass configuration directly.
        String connectedSystemTemplateKey = connectedSystemConfiguration.toConfiguration().getConnectedSystemTemplateKey();
        if (SALESFORCE_USERNAME_PASSWORD_CONNECTED_SYSTEM.equals(connectedSystemTemplateKey)) {
            return getUPConfiguration(integrationConfiguration, connectedSystemConfiguration, updatedProperty, executionContext);
        }
        return getTemplateConfiguration(integrationConfiguration, connectedSystemConfiguration, updatedProperty, executionContext);
    }

    /**
     * Makes the same choice of path as getConfiguration, but for running the integration.
     */
    @Override
    protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
                                          SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {

        String connectedSystemTemplateKey = connectedSystemConfiguration.toConfiguration().getConnectedSystemTemplateKey();
        if (SALESFORCE_USERNAME_PASSWORD_CONNECTED_SYSTEM.equals(connectedSystemTemplateKey)) {
            return executeUP(integrationConfiguration, connectedSystemConfiguration, executionContext);
        }
        return executeTemplate(integrationConfiguration, connectedSystemConfiguration, executionContext);
    }

    /**
     * Validation comes first, then request building, sending and response mapping. Every checked
     * failure, including JSON and URL errors from createHttpRequest, which are IOException
     * subtypes, becomes an error response instead of being thrown.
     */
    @VisibleForTesting
    protected IntegrationResponse executeTemplate(SimpleConfiguration integrationConfiguration,
                                                  SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
        boolean useDiagnostics = executionContext.isDiagnosticsEnabled();

        List<String> requiredIntegrationFieldKeys = getRequiredIntegrationFieldKeys(integrationConfiguration);
        final MissingTextFieldsResponseMapper missingTextFieldsResponseMapper = MissingTextFieldsResponseMapper
                .createInstance(requiredIntegrationFieldKeys);
        final IntegrationResponse missingFieldsResponse = missingTextFieldsResponseMapper
                .getMissingFieldsResponse(integrationConfiguration,
                        connectedSystemConfiguration, executionContext);
        // A non-null result means some required text field is empty. It is returned before any
        // HTTP client is created, so no request is sent.
        if (missingFieldsResponse != null) {
            return missingFieldsResponse;
        }

        IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder = IntegrationDesignerDiagnostic.builder();

        // try-with-resources closes the client on success and on every error path.
        try (InternalHttpClient httpClient = httpClientFactory.apply(executionContext.getProxyConfigurationData())) {
            HttpRequestBase httpRequest = createHttpRequest(integrationConfiguration, connectedSystemConfiguration, executionContext);
            // The stopwatch times only the network call, not request building or response mapping.
            Stopwatch started = Stopwatch.createStarted();
            HttpResponse response = httpClient.execute(httpRequest);
            Stopwatch stop = started.stop();

            // The request map includes every header. On the username-password path that means the
            // Authorization header, which purgeAuthorizationToken removes afterwards.
            if (useDiagnostics) {
                Map<String, Object> requestMap = getRequestMap(httpRequest, executionContext, integrationConfiguration);
                diagnosticBuilder.addRequestDiagnostic(requestMap);
                diagnosticBuilder.addExecutionTimeDiagnostic(stop.elapsed(TimeUnit.MILLISECONDS));
            }
            HttpResponseMapper httpResponseMapper = new HttpResponseMapper(executionContext);

            return httpResponseMapper.mapToIntegrationResponse(response, diagnosticBuilder);

        } catch (URISyntaxException | IOException e) {
            ExceptionErrorMapper<IntegrationError> exceptionErrorMapper = ExceptionErrorMapperFactory.createMapper(executionContext);
            ErrorTuple<IntegrationError> errorTuple = exceptionErrorMapper.getErrorForException(e);
            if (useDiagnostics) {
                diagnosticBuilder.addErrorDiagnostic(errorTuple.getDesignerError());
            }
            IntegrationDesignerDiagnostic diagnostic = diagnosticBuilder.build();

            return IntegrationResponse.forError(errorTuple.getExecutionError())
                    .withDiagnostic(diagnostic)
                    .build();
        }
    }

    /**
     * Runs executeTemplate under the username-password flow, so each attempt sees a context that
     * carries a fresh access token.
     */
    private IntegrationResponse executeUP(SimpleConfiguration integrationConfiguration,
                                          SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
        TemplateResponse<IntegrationResponse, IntegrationError> templateResponse =
                authAndDelegate(ec -> executeTemplate(integrationConfiguration, connectedSystemConfiguration, ec),
                        connectedSystemConfiguration.toConfiguration(), executionContext);
        // The token is purged before injectMetadata, so subclasses never see the Authorization
        // value in the diagnostics.
        if (templateResponse.isSuccess()) {
            IntegrationResponse integrationResponse = purgeAuthorizationToken(templateResponse.getResponse());
            return injectMetadata(integrationResponse, integrationConfiguration);
        }

        // On authorization or expired-token failure, the design error is always attached as a
        // diagnostic, whether or not diagnostics were enabled.
        return IntegrationResponse.forError(templateResponse.getExecutionError())
                .withDiagnostic(IntegrationDesignerDiagnostic.builder()
                        .addErrorDiagnostic(templateResponse.getDesignError())
                        .build())
                .build();

    }

    /**
     * Copies the "request" diagnostic map, drops the "Authorization" entry and writes an
     * unmodifiable copy back under the same key. For example, Endpoint, Method, Authorization and
     * Content-Type become Endpoint, Method and Content-Type. Because the copy is a HashMap, the
     * LinkedHashMap insertion order from getRequestMap is not kept.
     */
    private IntegrationResponse purgeAuthorizationToken(IntegrationResponse integrationResponse) {
        IntegrationDesignerDiagnostic diagnostic = integrationResponse.getIntegrationDesignerDiagnostic();
        if (diagnostic != null && diagnostic.getData().containsKey("request")) {
            Map<String, Object> diagnosticData = diagnostic.getData();
            @SuppressWarnings("unchecked") Map<String, Object> requestMap = (Map<String, Object>) diagnosticData.get("request");
            Map<String, Object> newRequestMap = new HashMap<>(requestMap);
            newRequestMap.remove("Authorization");
            diagnosticData.put("request", Collections.unmodifiableMap(newRequestMap));
        }

        return integrationResponse;
    }

    /**
     * Hook that runs only on successful username-password executions. The base version returns the
     * response unchanged.
     */
    protected IntegrationResponse injectMetadata(IntegrationResponse integrationResponse,
                                                 SimpleConfiguration integrationConfiguration) {

        // default behavior, no need for metadata;
        return integrationResponse;
    }

    /**
     * Keys that MissingTextFieldsResponseMapper checks before any request is built; any that are
     * missing produce its early response.
     */
    protected abstract List<String> getRequiredIntegrationFieldKeys(SimpleConfiguration integrationConfiguration);

    /**
     * Builds the request that executeTemplate sends. The thrown exceptions are all IOException or
     * URISyntaxException subtypes, so executeTemplate maps them to errors.
     */
    protected abstract HttpRequestBase createHttpRequest(SimpleConfiguration integrationConfiguration,
                                                         SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext)
                                                         throws URISyntaxException, JsonProcessingException, MalformedURLException;

    /**
     * Builds the required object dropdown from the loaded choices. If loading failed, the dropdown
     * is made read-only so the user cannot pick from a broken list. Choices are transient, so they
     * are not stored with the saved configuration.
     */
    protected TextPropertyDescriptor objectDropdown(SalesforceLocalizer localizer,
                                                    ConfigurationResponse<Choice> choiceResponse, RefreshPolicy refreshPolicy) {
        return dropdownProperty(OBJECT_KEY, choiceResponse.getConfigurationObjects())
                .label(localizer.getText("integration.object.label"))
                .placeholder(localizer.getText("integration.objectDropDown.placeholder"))
                .isRequired(true)
                .refresh(refreshPolicy)
                .transientChoices(true)
                .isReadOnly(!choiceResponse.isSuccess())
                .build();
    }

    /**
     * Entries are in this order: endpoint, method, then headers in request order. A header with a
     * repeated name overwrites the earlier value, so only the last one stays.
     */
    protected Map<String, Object> getRequestMap(HttpRequestBase request, ExecutionContext executionContext,
                                                SimpleConfiguration integrationConfiguration) throws IOException {
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put(REQUEST_TAB_ENDPOINT_LABEL, request.getURI().toString());
        requestMap.put(REQUEST_TAB_METHOD_LABEL, request.getMethod());
        for (Header header : request.getAllHeaders()) {
            requestMap.put(header.getName(), header.getValue());
        }
        return requestMap;
    }

    /**
     * Removes one trailing slash from instanceURL before adding the REST path, so "abc/" and "abc"
     * both give "abc/services/data/v55.0/sobjects/".
     */
    private String createAPIEndpoint(SimpleConfiguration connectedSystemConfiguration) {
        return ((String) connectedSystemConfiguration.getValue("instanceURL")).replaceAll("/$", "") +
                SALESFORCE_API_ENDPOINT;
    }

    /**
     * Appends the chosen object name; for "Account" the URL ends in "/sobjects/Account".
     */
    protected String createEndpointUrl(SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration) {
        String object = (String) integrationConfiguration.getValue(OBJECT_KEY);
        return createAPIEndpoint(connectedSystemConfiguration) + object;
    }

    /**
     * Metadata key names shared with subclasses.
     */
    protected static final String METADATA_ROW_IDS_KEY = "rowIds";

    protected static final String METADATA_ENTITY_KEY = "entity";

    /**
     * Property key of the object dropdown, also read by createEndpointUrl to build the URL.
     */
    public static final String OBJECT_KEY = "object";

    public static final String OBJECT_METADATA_KEY = "objectMetadata";

    public static final String RECORD_ID_KEY = "recordId";


    /**
     * Builds the objectMetadata local type from the field metadata. Fields are kept only if they
     * pass the filter, mapped to property descriptors with the subclass's required flag, and
     * dropped if the type mapper returns null for them. An empty list gives a type with no
     * properties.
     */
    protected LocalTypeDescriptor getObjectMetadataLocalType(List<Map<String, Object>> metaData,
                                                             ExecutionContext executionContext, Predicate<Map<String, Object>> filter) {
        SalesforceLocalizer designerLocalizer = new SalesforceLocalizer(executionContext.getDesignerLocale());
        final SalesforceTypeMapper typeMapper = new SalesforceTypeMapper(designerLocalizer);
        return localType(OBJECT_METADATA_KEY)
                .properties(
                        metaData.stream().filter(filter)
                                .map(field -> {
                                    // The required flag comes from the overridable hook, which is
                                    // false by default.
                                    boolean isRequired = isMetadataFieldRequired(field);
                                    return typeMapper.getPropertyDescriptor(field, isRequired);
                                })
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList())
                )
                .build();
    }

    /**
     * Default hook: no metadata field is required unless a subclass says so.
     */
    protected boolean isMetadataFieldRequired(Map<String, Object> field) {
        return false;
    }

    /**
     * Produces the integration configuration. Under username-password it receives the
     * token-carrying context, and under other connected systems the caller's context.
     */
    protected abstract SimpleConfiguration getTemplateConfiguration(SimpleConfiguration integrationConfiguration,
                                                                    SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
                                                                    ExecutionContext executionContext);

    /**
     * Runs getTemplateConfiguration with token retrieval. On failure, the descriptor is returned
     * read-only with the design error's title as its only error.
     */
    private SimpleConfiguration getUPConfiguration(SimpleConfiguration integrationConfiguration,
                                                   SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
                                                   ExecutionContext executionContext) {
        TemplateResponse<SimpleConfiguration, IntegrationError> templateResponse =
                authAndDelegate(ec -> getTemplateConfiguration(integrationConfiguration, connectedSystemConfiguration, updatedProperty, ec),
                        connectedSystemConfiguration.toConfiguration(), executionContext);

        if (templateResponse.isSuccess()) {
            return templateResponse.getResponse();
        }

        // Only the title of the design error is shown; its message and detail are not used here.
        IntegrationError designerError = templateResponse.getDesignError();

        return getIntegrationDescriptorWithErrors(
                integrationConfiguration,
                executionContext,
                Collections.singletonList(designerError.getTitle()));
    }

    /**
     * Each attempt rebuilds the connected system configuration, fetches a token and calls
     * templateMethod with a context that carries it. An authorization failure returns at once
     * without retrying. An ExpiredTokenException moves on to the next attempt, and other
     * exceptions propagate.
     */
    private <T> TemplateResponse<T, IntegrationError> authAndDelegate(Function<ExecutionContext, T> templateMethod,
                                                                      ConfigurationDescriptor connectedSystemConfiguration, ExecutionContext executionContext) {
        for (int attemptNumber = 0; attemptNumber < TOKEN_RETRIEVAL_ATTEMPTS; attemptNumber++) {

            // Rebuilt on every attempt so the authenticator always starts from the original
            // descriptor.
            SimpleConfiguration csSimple = SimpleConfiguration.from(connectedSystemConfiguration, null, executionContext);

            AuthorizationResponse<IntegrationError> authorizationResponse = authenticator.getAccessToken(csSimple, executionContext);

            if (!authorizationResponse.isSuccess()) {
                return new TemplateResponse<>(authorizationResponse.getDesignError(), authorizationResponse.getExecutionError());
            }
            // The wrapped context carries the new access token to the delegated template method.
            ExecutionContextImpl usernamePasswordExecContext = new ExecutionContextImpl(executionContext, authorizationResponse.getAccessToken());

            try {
                return new TemplateResponse<>(templateMethod.apply(usernamePasswordExecContext));
            } catch (ExpiredTokenException e) {
                // try again, token has expired
            }
        }
        // Reached only when every attempt threw ExpiredTokenException. The design and execution
        // errors use the designer and execution locales respectively.
        return new TemplateResponse<>(getExpiredTokenError(executionContext.getDesignerLocale()), getExpiredTokenError(executionContext.getExecutionLocale()));
    }

    /**
     * Called twice per failure, once for each locale, so the two errors can differ only in
     * language.
     */
    private IntegrationError getExpiredTokenError(Locale locale) {
        SalesforceUpLocalizer localizer = SalesforceUpLocalizer.createInstance(locale);
        return IntegrationError.builder()
                .title(localizer.getTitle(ERROR_EXPIRED_TOKEN))
                .message(localizer.getMessage(ERROR_EXPIRED_TOKEN))
                .detail(localizer.getDetail(ERROR_EXPIRED_TOKEN))
                .build();
    }

    /**
     * Sets the root-level errors on the descriptor, makes all root properties read-only so nothing
     * can be edited while it is invalid, and rebuilds a SimpleConfiguration with no connected
     * system.
     */
    private SimpleConfiguration getIntegrationDescriptorWithErrors(SimpleConfiguration integrationConfigDescriptor,
                                                                   ExecutionContext executionContext, List<String> errors) {
        ConfigurationDescriptor configurationDescriptor = integrationConfigDescriptor.toConfiguration();

        configurationDescriptor.getRootState().setErrors(errors);

        setPropertiesReadOnly(configurationDescriptor);
        return SimpleConfiguration.from(configurationDescriptor, null, executionContext);
    }

    private void setPropertiesReadOnly(ConfigurationDescriptor integrationConfiguration) {

        // Expects the types map to have a "RootType" entry that is a LocalTypeDescriptor. Each of
        // its properties is updated through its builder to be read-only.
        LocalTypeDescriptor rootType = ((LocalTypeDescriptor) integrationConfiguration.getTypes().get("RootType"));
        rootType.getProperties().forEach(p -> p.update(pd -> ((PropertyDescriptorBuilder) pd).isReadOnly(true)));
    }
}
