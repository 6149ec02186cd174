/*
 * Turns plugin OAuth configuration data into a core dictionary value with the keys authUrl,
 * clientId, clientSecret, tokenUrl and scope. The client secret is encrypted through
 * EncryptionStringService and stored as encrypted text, while the other fields are stored as
 * strings. A null field becomes a typed null value rather than a missing key.
 */
package com.torneno.connectedsystems.templateframework.functions.auth;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.templateframework.functions.EncryptionStringService;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class OAuthConfigurationToTalsatraDictionaryMapper {

    private final EncryptionStringService encryptionStringService;

    public OAuthConfigurationToTalsatraDictionaryMapper(
            EncryptionStringService encryptionStringService) {
        this.encryptionStringService = encryptionStringService;
    }

    public Value<Dictionary> mapToTalsatraDictionary(OAuthConfigurationData oAuthConfiguration) {
        DictionaryBuilder dictionaryBuilder = DictionaryBuilder.builder();
        // Only the encrypted form of the client secret is placed in the dictionary; the plain
        // secret is not stored.
        String encryptedClientSecret = encryptionStringService.encryptToString(
                oAuthConfiguration.getClientSecret());
        dictionaryBuilder
                .add("authUrl", getStringValue(oAuthConfiguration.getAuthUrl()))
                .add("clientId", getStringValue(oAuthConfiguration.getClientId()))
                .add("clientSecret", getEncryptedValue(encryptedClientSecret))
                .add("tokenUrl", getStringValue(oAuthConfiguration.getTokenUrl()))
                .add("scope", getStringValue(oAuthConfiguration.getScope()));

        return dictionaryBuilder.buildValue();
    }

    private Value<String> getStringValue(String stringValue) {
        // A null input gives a typed null string, so every key is present even when the
        // configuration leaves a field unset.
        if (stringValue == null) {
            return Type.STRING.nullValue();
        }
        return Type.STRING.valueOf(stringValue);
    }

    private Value<String> getEncryptedValue(String encryptedValue) {
        // A null result from encryptToString becomes a typed null of the encrypted text type.
        if (encryptedValue == null) {
            return Type.ENCRYPTED_TEXT.nullValue();
        }
        return Type.ENCRYPTED_TEXT.valueOf(encryptedValue);
    }
}
