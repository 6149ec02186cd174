/*
 * Walks an HTTP-based integration's configuration parameters and replaces each non-null
 * encrypted-text value, including those in nested dictionaries, with what the reencryption service
 * returns. The dictionary is rebuilt as a new one and written back as the object's parameters. All
 * other entries are copied after being unwrapped from their variants.
 */
package com.torneno.connectedsystems.migration.http;

import com.torneno.connectedsystems.OutboundIntegrationDefinitionModule;
import com.torneno.connectedsystems.constants.RencryptionMigrationNames;
import com.torneno.connectedsystems.contracts.MigrationReencryptionService;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.migration.Migration;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;

/**
 * Re-encrypts the encrypted text saved in an HTTP integration's parameters (at any depth) with the
 * internal key.
 */
public class ReencryptHttpSecrets implements Migration {
    private final MigrationReencryptionService migrationReencryptionService;

    public ReencryptHttpSecrets(MigrationReencryptionService migrationReencryptionService) {
        this.migrationReencryptionService = migrationReencryptionService;
    }

    @Override
    public void migrate(Content content) {
        if (!(content instanceof OutboundIntegration)) {
            throw new IllegalArgumentException("Object must be an integration");
        }
        OutboundIntegration oi = (OutboundIntegration) content;
        // Integrations of other types, and those with no parameters, are left alone without error.
        if (!OutboundIntegrationDefinitionModule.isIntegrationTypeHttpBased(oi.getIntegrationType())
            || oi.getConfigParameters() == null) {
            return;
        }
        Value<?> parameters = API.typedValueToValue(oi.getConfigParameters());
        // If the parameters are not a dictionary, nothing is written back.
        if (parameters.getValue() instanceof Dictionary) {
            Value<Dictionary> reencrypted = reencrypt((Dictionary) parameters.getValue(), oi.getUuid());
            oi.setConfigParameters((TypedValue) reencrypted.toTypedValue());
        }
    }

    private Value<Dictionary> reencrypt(Dictionary dictionary, String uuid) {
        FluentDictionary result = FluentDictionary.create();
        for (Map.Entry<String, Variant> entry : dictionary.entrySet()) {
            // Each entry is unwrapped from its variant so the type checks below see the inner
            // type.
            Value value = Devariant.devariant(entry.getValue());
            // Null encrypted text and null dictionaries fall through and are copied as they are.
            // Example: {a: encrypted x, b: {c: encrypted y}, d: text} gives a new dictionary where
            // a and b.c come from the service, called with keys a and c, and d is copied over.
            if (Type.ENCRYPTED_TEXT.equals(value.getType()) && value.getValue() != null) {
                value = migrationReencryptionService.reencryptValue(entry.getKey(), value, uuid);
            } else if (Type.DICTIONARY.equals(value.getType()) && value.getValue() != null) {
                value = reencrypt((Dictionary) value.getValue(), uuid);
            }
            result.put(entry.getKey(), value);
        }
        return result.toValue();
    }

    @Override
    public String getName() {
        return RencryptionMigrationNames.REENCRYPT_HTTP_SECRETS;
    }
}
