/*
 * Converts the security schemes in an OpenAPI model's components into a dictionary of the auth
 * options supported here, keyed by a label such as "Basic (mySchemeName)". Each scheme is handled
 * alone: HTTP basic, API keys in a query or header, and OAuth 2.0 authorization-code and
 * client-credentials flows each become an entry holding an authType string and a data dictionary;
 * other schemes add nothing. A metric is recorded whenever handling a scheme leaves the entry
 * count unchanged, and the final entry count is recorded once per map call.
 */
package com.torneno.connectedsystems.http.openapi.mapper;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.Scopes;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/*
 * [Basic (schemeName)] => 
 *  { 
 *      [authType] => Basic,
 *      [{@value #SCHEME_DATA_KEY}] => []
 *  }
 * [API Key (schemeName)] =>
 *  { 
 *      [authType] => API Key,
 *      [{@value #SCHEME_DATA_KEY}] => 
 *                                 [ sendAsHeader => boolean, 
 *                                   apiKeyName => string
 *                                 ],
 *  }
 * [OAuth 2.0 (schemeName)] =>
 *  { 
 *      [authType] => OAuth 2.0,
 *      [{@value #SCHEME_DATA_KEY}] => 
 *                                 [ authUrl => string 
 *                                   tokenUrl => string 
 *                                   scope => string 
 *                                 ],
 *  }
 *  etc...
 */
public class OpenApiAuthenticationMapper implements OpenApiMapper {
    public static final String SCHEME_DATA_KEY = "data";
    static final String BASIC_SCHEME_TYPE = "basic";
    private static final String PRESENTED_KEY_FORMAT = "%s (%s)";
    public static final String INVALID_AUTH_PRODUCT_METRICS_KEY = "connectedSystems.openApi.invalidAuthParsed";
    public static final String NUMBER_AUTHS_PRODUCT_METRICS_KEY = "connectedSystems.openApi.numberOfAuths";

    @Override
    public Value map(OpenAPI openAPI) {

        // TreeMap keeps the labels sorted alphabetically.
        Map<String, Value> securitySchemeValueMap = new TreeMap<>();
        final Components components = openAPI.getComponents();
        if (components != null) {
            final Map<String, SecurityScheme> securitySchemeMap = components.getSecuritySchemes();
            if (securitySchemeMap != null) {
                for (Map.Entry<String, SecurityScheme> entry : securitySchemeMap.entrySet()) {
                    // Size is taken before each scheme so the check after it can tell whether the
                    // scheme added anything; one OAuth scheme may add two entries.
                    final int originalLength = securitySchemeValueMap.size();
                    addSecuritySchemeIfSupported(securitySchemeValueMap, entry.getValue(), entry.getKey());
                    logIfUnsupportedAuthType(securitySchemeValueMap, originalLength);
                }
            }
        }
        // Recorded even without components or schemes, in which case the count is 0.
        ProductMetricsAggregatedDataCollector.recordData(NUMBER_AUTHS_PRODUCT_METRICS_KEY, securitySchemeValueMap.size());
        return OpenApiValueUtils.toValue(securitySchemeValueMap);
    }

    private void logIfUnsupportedAuthType(Map<String, Value> securitySchemeValueMap, int originalLength) {
        if (securitySchemeValueMap.size() == originalLength) {
            // unsupported auth type in API Document was parsed from OpenApi Parser
            ProductMetricsAggregatedDataCollector.recordData(INVALID_AUTH_PRODUCT_METRICS_KEY);
        }
    }

    private void addSecuritySchemeIfSupported(Map<String, Value> securitySchemeValueMap, SecurityScheme scheme,
                                              String key) {
        // A null scheme or type adds nothing, so the caller counts it as unsupported.
        if (scheme == null || scheme.getType() == null) {
            return;
        }
        switch (scheme.getType()) {
            // An HTTP scheme only adds an entry when its scheme string is exactly "basic"; other
            // HTTP schemes such as bearer add nothing.
            case HTTP:
                // Basic Auth
                addBasic(securitySchemeValueMap, scheme, key);
                break;
            // Both flows are tried independently, so scheme "oa" with both defined yields "OAuth
            // 2.0 (oa)" and "OAuth Client Credentials Grant (oa)", and with neither yields none.
            case OAUTH2:
                // OAuth (auth code)
                addOAuthAuthCode(securitySchemeValueMap, scheme, key);
                // OAuth (client credentials)
                addOAuthClientCredentials(securitySchemeValueMap, scheme, key);
                break;
            case APIKEY:
                // A cookie or missing location adds no entry.
                final SecurityScheme.In securitySchemeIn = scheme.getIn();
                if (SecurityScheme.In.QUERY.equals(securitySchemeIn) ||
                        SecurityScheme.In.HEADER.equals(securitySchemeIn)) {
                    addApiKey(securitySchemeValueMap, scheme, key);
                }
                break;
            default:
                // Do nothing - we do not support this scheme
                break;
        }
    }

    private void addApiKey(Map<String, Value> securitySchemeValueMap, SecurityScheme scheme, String key) {
        Map<String, Value> individualSchemeMap = new HashMap<>();
        Map<String, Value> dataMap = new HashMap<>();
        // Only query and header reach here, so header maps to true and query to false, stored
        // through the integer boolean constants.
        final boolean sendAsHeader = SecurityScheme.In.HEADER.equals(scheme.getIn());
        final Integer sendAsHeaderInteger = sendAsHeader ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
        dataMap.put("sendAsHeader", Type.BOOLEAN.valueOf(sendAsHeaderInteger));
        dataMap.put("apiKeyName", Type.STRING.valueOf(scheme.getName()));
        individualSchemeMap.put(SCHEME_DATA_KEY, OpenApiValueUtils.toValue(dataMap));
        setChoiceKeyAuthTypeAndAddToMap(securitySchemeValueMap, individualSchemeMap, "API Key", key);
    }

    private void addBasic(Map<String, Value> securitySchemeValueMap, SecurityScheme scheme, String key) {
        if (BASIC_SCHEME_TYPE.equals(scheme.getScheme())) {
            Map<String, Value> individualSchemeMap = new HashMap<>();
            Map<String, Value> dataMap = new HashMap<>();
            // An empty data dictionary is still stored so every entry has the same shape, a data
            // key plus authType.
            individualSchemeMap.put(SCHEME_DATA_KEY, OpenApiValueUtils.toValue(dataMap));
            setChoiceKeyAuthTypeAndAddToMap(securitySchemeValueMap, individualSchemeMap, "Basic", key);
        }
    }

    private void addOAuthAuthCode(Map<String, Value> securitySchemeValueMap, SecurityScheme scheme, String key) {
        OAuthFlow oAuthFlow = scheme.getFlows().getAuthorizationCode();
        addOAuthSubType(securitySchemeValueMap, key, oAuthFlow, "OAuth 2.0");
    }

    private void addOAuthClientCredentials(Map<String, Value> securitySchemeValueMap, SecurityScheme scheme, String key) {
        OAuthFlow oAuthFlow = scheme.getFlows().getClientCredentials();
        addOAuthSubType(securitySchemeValueMap, key, oAuthFlow, "OAuth Client Credentials Grant");
    }

    private void addOAuthSubType(Map<String, Value> securitySchemeValueMap, String key, OAuthFlow oAuthFlow,
                                 String authFlowType) {
        if (oAuthFlow == null) {
            return;
        }
        Map<String, Value> individualSchemeMap = new HashMap<>();

        // Whichever URL the flow leaves unset is passed to Type.STRING.valueOf unchanged; no check
        // is made here.
        final String authUrl = oAuthFlow.getAuthorizationUrl();
        final String tokenUrl = oAuthFlow.getTokenUrl();
        final Scopes scopes = oAuthFlow.getScopes();
        Map<String, Value> dataMap = new HashMap<>();
        dataMap.put("authUrl", Type.STRING.valueOf(authUrl));
        dataMap.put("tokenUrl", Type.STRING.valueOf(tokenUrl));
        if (scopes != null) {
            // Only scope names are kept, joined by single spaces in the map's iteration order, so
            // scopes read and write become "read write"; without scopes no scope key is added.
            final String scopesString = String.join(" ", scopes.keySet());
            dataMap.put("scope", Type.STRING.valueOf(scopesString));
        }

        individualSchemeMap.put(SCHEME_DATA_KEY, OpenApiValueUtils.toValue(dataMap));
        setChoiceKeyAuthTypeAndAddToMap(securitySchemeValueMap, individualSchemeMap, authFlowType, key);
    }

    private void setChoiceKeyAuthTypeAndAddToMap(Map<String, Value> securitySchemeValueMap,
                                                 Map<String, Value> individualSchemeMap,
                                                 String authType, String securitySchemeKey) {
        individualSchemeMap.put("authType", Type.STRING.valueOf(authType));
        // The label joins authType and scheme name, so authType "API Key" with scheme "keyAuth"
        // gives "API Key (keyAuth)"; authType is also stored inside the entry.
        final String choiceKey = String.format(PRESENTED_KEY_FORMAT, authType, securitySchemeKey);
        securitySchemeValueMap.put(choiceKey, OpenApiValueUtils.toValue(individualSchemeMap));
    }
}
