/*
 * Turns a request, its shared parameters and an optional connected system into an
 * HttpExecutionStrategy. createStrategy is the entry point. With a connected system, it tests the
 * system's authentication type through ConnectedSystemAuthUtil and hands off to one private
 * factory per type; each factory reads the system's auth-details dictionary into a configuration
 * object, may flag the DiagnosticBuilder, and wraps the result in a strategy. Without a connected
 * system, only basic auth can be produced, from the shared parameters. The static extractors can
 * be called without a provider instance.
 */
package com.torneno.connectedsystems.http.execution.strategies;

import com.torneno.aws4auth.model.AWSSigV4AuthConfig;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.contracts.HttpOAuthTokenService;
import com.torneno.connectedsystems.http.apikey.APIConfiguration;
import com.torneno.connectedsystems.http.aws4auth.AwsSignatureV4ServiceWrapper;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.DiagnosticBuilder;
import com.torneno.connectedsystems.http.execution.HttpRequest;
import com.torneno.connectedsystems.http.oauth.CustomHeader;
import com.torneno.connectedsystems.http.oauth.GSAConfiguration;
import com.torneno.connectedsystems.http.oauth.OAuthConfiguration;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.OutboundIntegrationAuthBasicConstants;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.auth.oidc.OidcConfiguration;
import com.torneno.security.auth.oidc.persistence.entities.OidcSettings;
import com.torneno.security.auth.oidc.persistence.service.OidcSettingsService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

public class ExecutionStrategyProvider {

    /**
     * Keys into the API-key auth-details dictionary, read by getApiKeyAuthFromCs: the encrypted
     * key, the key's name, and the flag that chooses delivery as a header.
     */
    public static final String API_KEY_VALUE = "apiKeyValue";
    public static final String API_KEY_NAME = "apiKeyName";
    public static final String SEND_AS_HEADER = "sendAsHeader";

    /**
     * Injected once and shared by every strategy this provider builds. The token service goes to
     * the OAuth-family strategies, the converter decrypts and reads auth values, and the signer
     * goes to the AWS strategy. The OIDC settings service and client registration repository are
     * read only by getOpenIdConnectConfigurationFromCS.
     */
    private final HttpOAuthTokenService httpOAuthTokenService;
    private final HttpRequestParameterConverter parameterConverter;
    private final AwsSignatureV4ServiceWrapper aws4Signer;
    private final OidcSettingsService oidcSettingsService;
    private final ClientRegistrationRepository clientRegistrationRepository;
    private final OidcConfiguration oidcConfiguration;

    /**
     * Read only in createOpenIdConnectExecutionStrategy, to choose how the OIDC configuration is
     * built.
     */
    private final FeatureToggleClient featureToggleClient;

    public ExecutionStrategyProvider(HttpOAuthTokenService httpOAuthTokenService, HttpRequestParameterConverter parameterConverter, AwsSignatureV4ServiceWrapper aws4Signer, OidcSettingsService oidcSettingsService, ClientRegistrationRepository clientRegistrationRepository, OidcConfiguration oidcConfiguration, FeatureToggleClient featureToggleClient) {
        this.httpOAuthTokenService = httpOAuthTokenService;
        this.parameterConverter = parameterConverter;
        this.aws4Signer = aws4Signer;
        this.oidcSettingsService = oidcSettingsService;
        this.clientRegistrationRepository = clientRegistrationRepository;
        this.oidcConfiguration = oidcConfiguration;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * Any path that matches no authentication type ends at DEFAULT_EXECUTION_STRATEGY rather than
     * failing. The diagnosticBuilder is touched only for API key, client credential, SAML grant,
     * service account and AWS systems.
     */
    public HttpExecutionStrategy createStrategy(HttpRequest httpRequest,
                                                Dictionary sharedParameters,
                                                Optional<ConnectedSystem> connectedSystemOptional,
                                                final DiagnosticBuilder diagnosticBuilder) {
        // The type checks run in a fixed order and the first match wins, so a system for which two
        // predicates held would get the earlier branch's strategy; reordering the checks can
        // change which strategy such a system receives.
        if (connectedSystemOptional.isPresent()) {
            ConnectedSystem cs = connectedSystemOptional.get();
            // Pick the execution strategy matching the connected system's authentication type
            if (ConnectedSystemAuthUtil.isOAuth(cs)) {
                return createOauthExecutionStrategy(cs, httpRequest);
            } else if (ConnectedSystemAuthUtil.isApiKey(cs)) {
                return createApiExecutionStrategy(cs, diagnosticBuilder);
            } else if (ConnectedSystemAuthUtil.isOAuthClientCredential(cs)) {
                return createOauthClientExecutionStrategy(cs, httpRequest, diagnosticBuilder);
            } else if (ConnectedSystemAuthUtil.isOAuthSamlBearerAssertionAsAuthzGrant(cs)) {
                return createOAuthSamlGrantExecutionStrategy(cs, httpRequest, diagnosticBuilder);
            } else if (ConnectedSystemAuthUtil.isGoogleServiceAccount(cs)) {
                return createOauthServiceAccountExecutionStrategy(cs, httpRequest, diagnosticBuilder);
            } else if (ConnectedSystemAuthUtil.isBasic(cs)) {
                // Basic auth is the only branch that reads the auth details here and passes on the
                // raw Value; the other factories take the whole connected system.
                Value basicAuthDetails = ConnectedSystemAuthUtil.getAuthDetailsFromCS(cs);
                return createBasicAuthExecutionStrategy(basicAuthDetails);
            } else if (ConnectedSystemAuthUtil.isAws4Auth(cs)) {
                return createAws4AuthExecutionStrategy(cs, diagnosticBuilder);
            } else if (ConnectedSystemAuthUtil.isOpenIdConnect(cs)) {
                return createOpenIdConnectExecutionStrategy(cs, httpRequest, oidcConfiguration);
            } else {
                // default to no action if no custom execution strategy is available
                return HttpExecutionStrategy.DEFAULT_EXECUTION_STRATEGY;
            }
        } else {
            // If no CS is present, check the shared parameters for the "authType" key
            if ("None".equals(sharedParameters.getAtKey("authType"))) {
                // Only an authType equal to the exact String "None" (case-sensitive equals) takes
                // this path, and it skips basic auth even if credentials are present in the shared
                // parameters.
                return HttpExecutionStrategy.DEFAULT_EXECUTION_STRATEGY;
            }
            // Fallback to basic auth case if CS param does not exist
            Optional<Value> basicAuthDetails = ConnectedSystemAuthUtil.getOptionalAuthDetailsFromDictionary(sharedParameters);
            // When no auth details are found, control falls through to the default strategy below.
            if (basicAuthDetails.isPresent()) {
                return createBasicAuthExecutionStrategy(basicAuthDetails.get());
            }
        }
        // Reached only when there is no connected system, authType is not "None", and the shared
        // parameters hold no auth details.
        return HttpExecutionStrategy.DEFAULT_EXECUTION_STRATEGY;
    }

    /**
     * Used for systems matching isOAuth; unlike the client credential and SAML grant branches, it
     * sets no diagnostic flag. The strategy receives the request itself along with the shared
     * token service.
     */
    private HttpExecutionStrategy createOauthExecutionStrategy(final ConnectedSystem connectedSystem, final HttpRequest httpRequest) {
        final OAuthConfiguration oAuthConfiguration = getOAuthConfigurationFromCS(connectedSystem);
        return new OAuthExecutionStrategy(httpRequest, httpOAuthTokenService, oAuthConfiguration);
    }

    /**
     * The GSA configuration comes from the static extractor below, and the service-account
     * diagnostic flag is set before the strategy is built.
     */
    private HttpExecutionStrategy createOauthServiceAccountExecutionStrategy(final ConnectedSystem connectedSystem,
                                                                             final HttpRequest httpRequest,
                                                                             final DiagnosticBuilder diagnosticBuilder) {
        final GSAConfiguration gsaConfiguration = getServiceAccountGsaConfigurationFromCS(connectedSystem);
        diagnosticBuilder.setIsGsaAuthorization(true);
        return new ServiceAccountExecutionStrategy(httpRequest, httpOAuthTokenService, gsaConfiguration);
    }

    /**
     * Client credential and SAML grant (next method) use the same getOAuthConfigurationFromCS as
     * the plain OAuth branch; they differ only in the diagnostic flag they set and the strategy
     * class they build.
     */
    private HttpExecutionStrategy createOauthClientExecutionStrategy(final ConnectedSystem connectedSystem,
                                                                     final HttpRequest httpRequest,
                                                                     final DiagnosticBuilder diagnosticBuilder) {
        final OAuthConfiguration oAuthConfiguration = getOAuthConfigurationFromCS(connectedSystem);
        diagnosticBuilder.setIsClientCredentialAuthorization(true);
        return new OAuthClientExecutionStrategy(httpRequest, httpOAuthTokenService, oAuthConfiguration);
    }

    private HttpExecutionStrategy createOAuthSamlGrantExecutionStrategy(final ConnectedSystem connectedSystem,
                                                                     final HttpRequest httpRequest,
                                                                     final DiagnosticBuilder diagnosticBuilder) {
        final OAuthConfiguration oAuthConfiguration = getOAuthConfigurationFromCS(connectedSystem);
        diagnosticBuilder.setIsOAuthSamlGrantAuthorization(true);
        return new OAuthSamlGrantExecutionStrategy(httpRequest, httpOAuthTokenService, oAuthConfiguration);
    }

    /**
     * Unlike the other branches, this one records the whole APIConfiguration on the diagnostic
     * builder rather than a boolean flag.
     */
    private HttpExecutionStrategy createApiExecutionStrategy(final ConnectedSystem connectedSystem, final DiagnosticBuilder diagnosticBuilder) {
        final APIConfiguration apiConfiguration = getApiKeyAuthFromCs(connectedSystem);
        diagnosticBuilder.setAPIConfiguration(apiConfiguration);
        return getAPIAuthExecutionStrategy(apiConfiguration);
    }

    /**
     * The Value's payload may be a Dictionary or a Record (see retrieveBasicAuthDetailsRecord).
     * The converter then pulls username, password and the preemptive flag from that record, and
     * the composite gets the default no-retry and result parts.
     */
    private HttpExecutionStrategy createBasicAuthExecutionStrategy(Value basicAuthDetails) {
        com.torneno.core.data.Record authDetailsRecord = retrieveBasicAuthDetailsRecord(basicAuthDetails.getValue());
        String username = parameterConverter.retrieveUsername(authDetailsRecord);
        String password = parameterConverter.retrievePassword(authDetailsRecord);
        boolean isPreemptive = parameterConverter.retrieveIsPreemptive(authDetailsRecord);
        return new CompositeHttpExecutionStrategy(new BasicAuthStrategy(username, password, isPreemptive));
    }

    /**
     * The composite wraps the AWS strategy with default retry and result parts, so its
     * returnConnectedSystem comes from DEFAULT_RESULT_STRATEGY, not from
     * AWS4AuthenticationStrategy's own returnConnectedSystem, which answers true.
     */
    private HttpExecutionStrategy createAws4AuthExecutionStrategy(final ConnectedSystem connectedSystem, final DiagnosticBuilder diagnosticBuilder) {
        final AWSSigV4AuthConfig awsSigV4AuthConfig = getAws4AuthenticationConfigFromCS(connectedSystem);
        diagnosticBuilder.setIsAwsSignatureV4Authorization(true);
        return new CompositeHttpExecutionStrategy(new AWS4AuthenticationStrategy(awsSigV4AuthConfig, aws4Signer));
    }

    private HttpExecutionStrategy createOpenIdConnectExecutionStrategy(final ConnectedSystem connectedSystem,
                                                                       final HttpRequest httpRequest,
                                                                       final OidcConfiguration oidcConfiguration) {
        final OAuthConfiguration oAuthConfiguration;
        // With the toggle on, the configuration carries only the connected system's UUID, and no
        // settings or token-endpoint lookup happens here. With it off, the client ID, secret,
        // scopes and token URL come from the provider registered as "oidc".
        if (featureToggleClient.isFeatureEnabled("ae.pev.multiple-oidc-providers")) {
            oAuthConfiguration = new OAuthConfiguration().setCsUuid(connectedSystem.getUuid());
        } else {
            oAuthConfiguration = getOpenIdConnectConfigurationFromCS(connectedSystem);
        }
        // oidcConfiguration here is the parameter, which createStrategy fills from the injected
        // field.
        return new OpenIdConnectExecutionStrategy(httpOAuthTokenService, oAuthConfiguration, httpRequest, oidcConfiguration);
    }

    /**
     * Normalises basic-auth details to a Record of the OutboundIntegrationAuthBasicConstants.QNAME
     * type, with fields in the order username, password, isPreemptive. A Dictionary must hold
     * Strings under "username" and "password" and an Integer under "isPreemptive". Any other
     * payload is cast straight to Record, so a value that is neither throws ClassCastException.
     */
    @VisibleForTesting
    com.torneno.core.data.Record retrieveBasicAuthDetailsRecord(Object authDetailsValue) {
        // A dictionary value is converted into a basic auth record
        if (authDetailsValue instanceof Dictionary) {
            Dictionary authDetailsDict = (Dictionary) authDetailsValue;
            Variant username = new Variant(Type.ENCRYPTED_TEXT.valueOf((String) authDetailsDict.getAtKey("username")));
            Variant password = new Variant(Type.ENCRYPTED_TEXT.valueOf((String) authDetailsDict.getAtKey("password")));
            // isPreemptive is stored in the dictionary as an Integer and turned into a BOOLEAN
            // Value; its position in the array below must match the basic-auth type's field order.
            Value isPreemptive = Type.BOOLEAN.valueOf((Integer) authDetailsDict.getAtKey("isPreemptive"));
            return new com.torneno.core.data.Record(
                    Type.getType(OutboundIntegrationAuthBasicConstants.QNAME),
                    new Object[]{username, password, isPreemptive});
        }
        // Otherwise the value must already be a record
        return (com.torneno.core.data.Record) authDetailsValue;
    }

    /**
     * Wraps the API-key strategy in a composite with no retry and the default result strategy.
     */
    private HttpExecutionStrategy getAPIAuthExecutionStrategy(final APIConfiguration apiConfiguration) {
        final APIKeyAuthenticationStrategy apiKeyAuthenticationStrategy = new APIKeyAuthenticationStrategy(apiConfiguration, parameterConverter);
        final HttpExecutionStrategy executionStrategy = new CompositeHttpExecutionStrategy(apiKeyAuthenticationStrategy);
        return executionStrategy;
    }

    /**
     * Reads the API-key settings from the connected system's auth-details Dictionary. The key
     * arrives encrypted and the converter turns it into a plain String, while the name is used as
     * stored.
     */
    private APIConfiguration getApiKeyAuthFromCs(final ConnectedSystem connectedSystem) {
        final Value authDetailsValue = ConnectedSystemAuthUtil.getAuthDetailsFromCS(connectedSystem);
        final Dictionary authDetails = (Dictionary)authDetailsValue.getValue();
        // The converter receives the entry's runtime Value, whereas the name and flag below are
        // read from the raw payload.
        final Value encryptedAPIKey = authDetails.get(API_KEY_VALUE).getRuntimeValue();
        final String apiKey = parameterConverter.retrieveAPIKey(encryptedAPIKey);
        final String headerName = (String) authDetails.get(API_KEY_NAME).getValue();
        // sendAsHeader is true only when the stored value equals Constants.BOOLEAN_TRUE; any other
        // stored value gives false.
        final boolean sendAsHeader = Constants.BOOLEAN_TRUE.equals(authDetails.get(SEND_AS_HEADER).getValue());
        final APIConfiguration apiConfiguration = APIConfiguration.builder()
                .apiKeyValue(apiKey)
                .apiKeyName(headerName)
                .sendAsHeader(sendAsHeader)
                .build();
        return apiConfiguration;
    }


    /*
     * Extracting all required parameters from ConnectedSystem
     * return a GSAConfiguration.
     */
    public static GSAConfiguration getServiceAccountGsaConfigurationFromCS(final ConnectedSystem connectedSystem) {
        // Static, so it can be used without a provider instance. Every field is read with a plain
        // String cast, so a stored value that is not a String throws ClassCastException.
        final Value authDetailsValue = ConnectedSystemAuthUtil.getAuthDetailsFromCS(connectedSystem);
        final Dictionary authDetails = (Dictionary)authDetailsValue.getValue();
        final String privateKey = (String) authDetails.getAtKey("privateKey");
        final String privateKeyId = (String) authDetails.getAtKey("privateKeyId");
        final String clientEmail = (String) authDetails.getAtKey("clientEmail");
        final String clientId = (String) authDetails.getAtKey("clientId");
        final String tokenUrl = (String) authDetails.getAtKey("tokenUri");
        final String projectId = (String) authDetails.getAtKey("projectId");
        final String userEmail = (String) authDetails.getAtKey("userEmail");

        // Scope normalisation example: "  a   b " trims to "a   b" and splits on runs of
        // whitespace into ["a", "b"]. Without the trim, split would produce a leading empty entry
        // for the leading spaces.
        String scope = (String) authDetails.getAtKey("scope");
        if (scope != null) {
            scope = scope.trim();
        }
        // A null, empty or whitespace-only scope falls back to a fixed default scope. The trimmed,
        // non-empty string then splits into at least one entry, so the configuration always
        // receives one or more scopes.
        if (Strings.isNullOrEmpty(scope)) {
            scope = "https://www.googleapis.com/auth/cloud-platform";  // Default value
        }
        String[] scopeList = scope.split("\\s+");   // Split the scope into scope list

        final GSAConfiguration gsaConfiguration = new GSAConfiguration();
        gsaConfiguration.setGsaPrivateKeyString(privateKey);
        gsaConfiguration.setGsaProjectId(projectId);
        gsaConfiguration.setGsaPrivateKeyId(privateKeyId);
        gsaConfiguration.setGsaClientEmail(clientEmail);
        gsaConfiguration.setClientId(clientId);
        gsaConfiguration.setTokenRequestUrl(tokenUrl);
        gsaConfiguration.setGsaScopes(Lists.newArrayList(scopeList));
        gsaConfiguration.setCsUuid(connectedSystem.getUuid());
        gsaConfiguration.setGsaUserEmail(userEmail);
        return gsaConfiguration;
    }

    /**
     * Public counterpart used by the AWS branch. The secret key, access key ID and security token
     * go through the converter's decryption, while region and service are read as plain Strings.
     * Nothing is validated here; an empty access or secret key is rejected later, when
     * AWS4AuthenticationStrategy signs a request.
     */
    public AWSSigV4AuthConfig getAws4AuthenticationConfigFromCS(final ConnectedSystem connectedSystem) {
        final Value authDetailsValue = ConnectedSystemAuthUtil.getAuthDetailsFromCS(connectedSystem);
        final Dictionary authDetails = (Dictionary)authDetailsValue.getValue();
        final String secretKey = parameterConverter.getDecryptedString(authDetails.getValue("secretKey"));
        final String accessKey = parameterConverter.getDecryptedString(authDetails.getValue("accessKeyId"));
        final String securityToken = parameterConverter.getDecryptedString(authDetails.getValue("securityToken"));
        final String region = (String) authDetails.getAtKey("awsRegion");
        final String service = (String) authDetails.getAtKey("awsService");
        final AWSSigV4AuthConfig config = AWSSigV4AuthConfig.builder()
                .secretKey(secretKey)
                .accessKey(accessKey)
                .securityToken(securityToken)
                .region(region)
                .serviceName(service)
                .build();
        return config;
    }

    /**
     * OAuth configuration parameters retrieved from Connected System
     */
    public static OAuthConfiguration getOAuthConfigurationFromCS(final ConnectedSystem connectedSystem) {
        // Shared by the OAuth, client credential and SAML grant branches, and static so callers
        // outside the provider can build the same configuration. Client ID, secret, URLs and scope
        // are read by plain String casts, while include-scope, custom headers and additional
        // parameters come from ConnectedSystemAuthUtil.
        final Value authDetailsValue = ConnectedSystemAuthUtil.getAuthDetailsFromCS(connectedSystem);
        final Dictionary authDetails = (Dictionary) authDetailsValue.getValue();
        final String clientId = (String) authDetails.getAtKey("clientId");
        final String clientSecret = (String) authDetails.getAtKey("clientSecret");
        final String tokenUrl = (String) authDetails.getAtKey("tokenUrl");
        final String refreshTokenUrl = (String) authDetails.getAtKey("refreshTokenUrl");
        final String authUrl = (String) authDetails.getAtKey("authUrl");
        final String scope = (String) authDetails.getAtKey("scope");
        final boolean includeScope = ConnectedSystemAuthUtil.getIncludeScopeFromAuthDetails(authDetails);
        final List<CustomHeader> customHeaders = ConnectedSystemAuthUtil.extractCustomHeaders(authDetails);
        final Map<String, String> additionalParams = ConnectedSystemAuthUtil.extractAdditionalParams (authDetails);

        // setSaveToken(true) is called on every configuration built here, whereas the OpenID
        // Connect configurations built in this class do not call it.
        return new OAuthConfiguration()
                .setCsUuid(connectedSystem.getUuid())
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setAuthorizationUrl(authUrl)
                .setScope(scope)
                .setTokenRequestUrl(tokenUrl)
                .setRefreshTokenRequestUrl(refreshTokenUrl)
                .setHeaders(customHeaders)
                .setAdditionalParams(additionalParams)
                .setSaveToken(true)
                .setIncludeScope(includeScope);
    }

    /**
     * Uses nothing from the connected system except its UUID. The client ID, secret and scopes
     * come from the OIDC settings named "oidc", and the token URL from the client registration
     * with ID "oidc". Both lookups run through SpringSecurityContextHelper.runAsAdmin. If no such
     * settings exist, oidcSettings.get() throws NoSuchElementException.
     */
    public OAuthConfiguration getOpenIdConnectConfigurationFromCS(final ConnectedSystem connectedSystem) {
        final Optional<OidcSettings> oidcSettings = SpringSecurityContextHelper.runAsAdmin(
                () -> oidcSettingsService.getOidcSettingsByFriendlyName("oidc"));

        final String tokenRequestUrl = SpringSecurityContextHelper.runAsAdmin(
                () -> clientRegistrationRepository.findByRegistrationId("oidc")
                        .getProviderDetails().getTokenUri());

        return new OAuthConfiguration()
                .setCsUuid(connectedSystem.getUuid())
                .setClientId(oidcSettings.get().getClientId())
                .setClientSecret(oidcSettings.get().getClientSecret())
                .setScope(oidcSettings.get().getScopes())
                .setTokenRequestUrl(tokenRequestUrl);
    }
}
