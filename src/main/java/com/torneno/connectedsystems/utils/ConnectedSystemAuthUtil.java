/*
 * Reads authentication settings stored in a connected system's shared configuration dictionary.
 * The "authType" key names the kind of authentication and is matched by exact string equality. The
 * "authDetails" key holds details such as userEmail, includeScope, custom headers and additional
 * parameters. JDBC and data-source systems store their auth type elsewhere, under
 * configurationDescriptor.state.authType. Each has/extract pair applies the same filtering, so a
 * has method returns true exactly when the matching extract method would return a non-empty
 * result.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.AuthType;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemUtils;
import com.torneno.connectedsystems.http.oauth.CustomHeader;
import com.torneno.connectedsystems.templateframework.templates.jdbc.JdbcUtils;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.ConnectedSystemDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectedSystemAuthUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectedSystemAuthUtil.class);

    private ConnectedSystemAuthUtil() {
        // Do not instantiate
    }

    /**
     * Needs a non-empty userEmail string: a present but empty value gives false.
     * isServiceAccountDomainWideDelegation differs, because it checks only that the key exists.
     */
    public static boolean isDomainWideDelegationChecked(ConnectedSystem cs) {
        Dictionary authDetails = (Dictionary) getAuthDetailsFromCS(cs).getValue();

        Variant userEmail = authDetails.get("userEmail");

        return userEmail != null && !((String) userEmail.getValue()).isEmpty();
    }

    /**
     * Empty when the entry is missing, is a null Value, or holds null or "" as its content.
     * Callers can therefore treat an empty text field the same as an absent one.
     */
    public static Optional<Value> getOptionalAuthDetailsFromDictionary(Dictionary sharedConfigParameters) {
        Value authDetails = getAuthDetailsFromDictionary(sharedConfigParameters);
        return getOptionalValue(authDetails);
    }

    private static Optional<Value> getOptionalValue(Value authDetails) {
        if (authDetails == null || authDetails.isNull()) {
            return Optional.empty();
        } else {
            // A Value whose content is null or the empty string is treated as absent
            if (authDetails.getValue() == null || authDetails.getValue().equals("")) {
                return Optional.empty();
            } else {
                return Optional.of(authDetails);
            }
        }

    }

    /**
     * Turns the system's typed shared parameters into a plain Value, unwraps the Dictionary inside
     * it, and then reads "authDetails" from that.
     */
    public static Value getAuthDetailsFromCS(ConnectedSystem connectedSystem) {
        Dictionary sharedConfigParameters = (Dictionary) API.typedValueToValue(connectedSystem.getSharedConfigParameters()).getValue();
        return getAuthDetailsFromDictionary(sharedConfigParameters);
    }

    public static Value getAuthDetailsFromDictionary(Dictionary sharedConfigParameters) {
        return (Value) sharedConfigParameters.get("authDetails");
    }

    private static Dictionary getSharedConfigParametersFromCSD(ConnectedSystemDefinition connectedSystemDefinition) {
        return getSharedParameters(connectedSystemDefinition);
    }

    private static Dictionary getSharedConfigParametersFromCS(ConnectedSystem connectedSystem) {
        return (Dictionary) API.typedValueToValue(connectedSystem.getSharedConfigParameters()).getValue();
    }

    /**
     * Uses equals, not a prefix test, so "OAuth 2.0" does not match "OAuth 2.0: SAML Bearer
     * Assertion as Authorization Grant". A missing authType entry gives false.
     */
    private static boolean isOfType(Dictionary sharedParameters, String typeOf) {
        Value csAuthTypeValue = (Value) sharedParameters.get("authType");
        return csAuthTypeValue != null && csAuthTypeValue.getValue().equals(typeOf);
    }

    public static boolean isBasic(ConnectedSystem connectedSystem) {
        return isOfType(getSharedConfigParametersFromCS(connectedSystem), "Basic");
    }

    public static boolean isOAuth(ConnectedSystemDefinition connectedSystemDefinition) {
        return isOfType(getSharedConfigParametersFromCSD(connectedSystemDefinition), "OAuth 2.0");
    }

    public static boolean isOAuth(ConnectedSystem connectedSystem) {
        return isOfType(getSharedConfigParametersFromCS(connectedSystem), "OAuth 2.0");
    }

    /**
     * True for the literal client-credentials type, or for a JDBC or data-source system whose
     * stored state says OAUTH_CLIENT_CREDENTIALS.
     */
    public static boolean isOAuthClientCredential(ConnectedSystem connectedSystem) {
        return isOfType(getSharedConfigParametersFromCS(connectedSystem), "OAuth Client Credentials Grant") ||
                isOAuthDscsOrJdbc(connectedSystem);
    }

    /**
     * Descends configurationDescriptor, then state, then authType. The stored text must exactly
     * match an AuthType constant name for valueOf. A null authType value gives false, and so does
     * any system that is neither JDBC nor a data source.
     */
    public static boolean isOAuthDscsOrJdbc(ConnectedSystem connectedSystem) {
        if (JdbcUtils.isJdbcConnectedSystem(connectedSystem.getIntegrationType()) ||
                ConnectedSystemUtils.isDataSource(connectedSystem)) {
            // get auth type of dscs and jdbc connected system
            Dictionary configurationDescriptor = (Dictionary) getSharedConfigParametersFromCS(connectedSystem)
                    .get("configurationDescriptor").getValue();
            Dictionary stateDictionary = (Dictionary) configurationDescriptor.get("state").getValue();
            if (stateDictionary.get("authType").getValue() != null) {
                return AuthType.valueOf(stateDictionary.get("authType").getValue().toString())
                        .equals(AuthType.OAUTH_CLIENT_CREDENTIALS);
            }
        }
        return false;
    }

    public static boolean isOAuthSamlBearerAssertionAsAuthzGrant(ConnectedSystem connectedSystem) {
        return isOfType(getSharedConfigParametersFromCS(connectedSystem), "OAuth 2.0: SAML Bearer Assertion as Authorization Grant");
    }

    public static boolean isGoogleServiceAccount(ConnectedSystem connectedSystem) {
        return isOfType(getSharedConfigParametersFromCS(connectedSystem), "Google Service Account");
    }

    /**
     * Requires both the Google Service Account type and a userEmail key inside authDetails. The
     * key's value is not inspected, so an empty email still counts.
     */
    public static boolean isServiceAccountDomainWideDelegation(ConnectedSystem connectedSystem) {
        if (isGoogleServiceAccount(connectedSystem)) {
            Dictionary sharedParameters = getSharedConfigParametersFromCS(connectedSystem);
            Dictionary authDetails = (Dictionary) sharedParameters.getAtKey("authDetails");
            if (authDetails != null) {
                return authDetails.containsKey("userEmail");
            }
        }
        return false;
    }

    public static boolean isApiKey(ConnectedSystem connectedSystem) {
        return isOfType(getSharedConfigParametersFromCS(connectedSystem), "API Key");
    }

    public static boolean isAws4Auth(ConnectedSystem connectedSystem) {
        return isOfType(getSharedConfigParametersFromCS(connectedSystem), "AWS Signature V4");
    }

    public static boolean isOpenIdConnect(ConnectedSystem connectedSystem) {
        return isOfType(getSharedConfigParametersFromCS(connectedSystem), "OpenID Connect");
    }

    /**
     * An empty Optional gives the literal "None". Otherwise the raw authType string is returned
     * exactly as stored.
     */
    public static String getConnectedSystemAuthType(Optional<ConnectedSystem> connectedSystem) {
        if (connectedSystem.isPresent()) {
            Dictionary sharedParameters = getSharedConfigParametersFromCS(connectedSystem.get());
            return (String) sharedParameters.get("authType").getValue();
        }
        return "None";
    }

    /**
     * Always returns a new list, which is empty when the key is absent or is not a Dictionary
     * array. Entries without both a name and a value are skipped, and the remaining entries keep
     * their array order.
     */
    public static List<CustomHeader> extractCustomHeaders(final Dictionary authDetails) {
        List<CustomHeader> customHeaders = new ArrayList<>();
        if (!authDetails.containsKey("csCustomHeaders")) {
            LOG.debug("authDetails.{} does not exist", "csCustomHeaders");
            return customHeaders;
        } else if (!(authDetails.getAtKey("csCustomHeaders") instanceof Dictionary[])) {
            LOG.debug("authDetails.{} is not a Dictionary[]", "csCustomHeaders");
            return customHeaders;
        }

        Dictionary[] customHeaderDicts = (Dictionary[]) authDetails.getAtKey("csCustomHeaders");

        for (Dictionary customHeaderDict : customHeaderDicts) {
            if (!customHeaderDict.containsKey("name") || !customHeaderDict.containsKey("value")) {
                LOG.debug("Missing {} and/or {} key(s) \nGot {} as nameKey and {} as valueKey", "name", "value", customHeaderDict.getAtKey("name"), customHeaderDict.getAtKey("value"));
                continue;
            }

            customHeaders.add(new CustomHeader((String) customHeaderDict.getAtKey("name"), (String) customHeaderDict.getAtKey("value")));
        }

        return customHeaders;
    }

    /**
     * Scope is included by default when the key is absent. A present value is compared with the
     * Integer 1, so 1 gives true and 0 gives false.
     */
    public static boolean getIncludeScopeFromAuthDetails(Dictionary authDetails) {
        return authDetails.getAtKey("includeScope") == null || Objects.equals(authDetails.getAtKey("includeScope"), 1);
    }

    /**
     * Uses the same checks as extractCustomHeaders but stops at the first entry that has both
     * keys, so no list is built.
     */
    public static boolean hasCustomHeaders(final Dictionary authDetails) {
        if (!authDetails.containsKey("csCustomHeaders")) {
            return false;
        } else if (!(authDetails.getAtKey("csCustomHeaders") instanceof Dictionary[])) {
            return false;
        }

        Dictionary[] customHeaderDicts = (Dictionary[]) authDetails.getAtKey("csCustomHeaders");

        for (Dictionary customHeaderDict : customHeaderDicts) {
            if (!customHeaderDict.containsKey("name") || !customHeaderDict.containsKey("value")) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * A LinkedHashMap keeps the order in which names first appear. A repeated name overwrites the
     * earlier value but keeps its first position: [{a,1},{b,2},{a,3}] gives {a=3, b=2}.
     */
    public static Map<String, String> extractAdditionalParams(final Dictionary authDetails) {
        Map<String, String> additionalParams = new LinkedHashMap<>();
        if (!authDetails.containsKey("additionalParams")) {
            LOG.debug("authDetails.{} does not exist", "additionalParams");
            return additionalParams;
        } else if (!(authDetails.getAtKey("additionalParams") instanceof Dictionary[])) {
            LOG.debug("authDetails.{} is not a Dictionary[]", "additionalParams");
            return additionalParams;
        }

        Dictionary[] additionalParamsDicts = (Dictionary[]) authDetails.getAtKey("additionalParams");

        for (Dictionary additionalParamsDict : additionalParamsDicts) {
            if (!additionalParamsDict.containsKey("name") || !additionalParamsDict.containsKey("value")) {
                LOG.debug("Missing {} and/or {} key(s) \nGot {} as nameKey and {} as valueKey", "name", "value", additionalParamsDict.getAtKey("name"), additionalParamsDict.getAtKey("value"));
                continue;
            }
            additionalParams.put((String) additionalParamsDict.getAtKey("name"), (String) additionalParamsDict.getAtKey("value"));
        }

        return additionalParams;
    }

    /**
     * Unlike hasCustomHeaders, this accepts a null authDetails and returns false for it.
     */
    public static boolean hasAdditionalParameters(final Dictionary authDetails) {
        if (authDetails != null && authDetails.containsKey("additionalParams")) {
            if (!(authDetails.getAtKey("additionalParams") instanceof Dictionary[])) {
                return false;
            }
            Dictionary[] additionalParamsDicts = (Dictionary[]) authDetails.getAtKey("additionalParams");

            for (Dictionary additionalParamsDict : additionalParamsDicts) {
                if (!additionalParamsDict.containsKey("name") || !additionalParamsDict.containsKey("value")) {
                    continue;
                }
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Used only by the ConnectedSystemDefinition path. It performs the same typed-value unwrapping
     * as getSharedConfigParametersFromCS.
     */
    private static Dictionary getSharedParameters(ConnectedSystemDefinition connectedSystemDefinition) {
        Value sharedParameters = API.typedValueToValue(connectedSystemDefinition.getSharedParameters());
        return (Dictionary) sharedParameters.getValue();
    }
}
