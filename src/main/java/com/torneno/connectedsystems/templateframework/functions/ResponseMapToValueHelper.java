/*
 * Converts plugin-side results into core expression values. A response map becomes a dictionary
 * value, an IntegrationError becomes a record of the integration error type, and a monitoring
 * Diagnostic becomes a record of the diagnostic type. The two record types are resolved by
 * qualified name once, in the constructor, and reused by every conversion.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DiagnosticConstants;
import com.torneno.core.expr.portable.cdt.IntegrationErrorConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.monitoring.Diagnostic;
import com.torneno.core.util.FluentRecord;
import com.torneno.type.TalsatraTypeLong;

import java.util.Map;

public final class ResponseMapToValueHelper {
    private final Type<Object> integrationErrorType;
    private final Type<Object> diagnosticType;

    /**
     * Both record types are resolved here once rather than on every conversion call.
     */
    public ResponseMapToValueHelper() {
        this.integrationErrorType = Type.getType(IntegrationErrorConstants.QNAME);
        this.diagnosticType = Type.getType(DiagnosticConstants.QNAME);
    }

    public Value<Dictionary> convertResultToDictionary(Map<String, Object> result, Session session) {
        // A null map becomes an empty dictionary value, not a null value, so this method always
        // returns a dictionary.
        if (result == null) {
            return Type.DICTIONARY.valueOf(Dictionary.empty());
        }
        return Type.DICTIONARY.valueOf(Dictionary.of(result, session));
    }

    /** Convert an {@link IntegrationError} to a core value */
    public Value convertIntegrationErrorToCdt(final IntegrationError error) {
        // A null error maps to a typed null of the integration error type rather than to a record
        // with empty fields.
        if (error == null) {
            return integrationErrorType.nullOf();
        }
        // The record gets three string fields: title, message and detail. Each is copied from the
        // error's getter of the same name.
        return FluentRecord.create(integrationErrorType)
                .put(
                        "title",
                        Type.STRING.valueOf(error.getTitle()))
                .put(
                        "message",
                        Type.STRING.valueOf(error.getMessage()))
                .put(
                        "detail",
                        Type.STRING.valueOf(error.getDetail()))
                .toValue();
    }

    /**
     * Unlike the other two converters, this one has no null check, so diagnostic must not be null.
     * Name and value are stored as returned, while the Java timestamp is converted to a core
     * timestamp value.
     */
    public Value convertDiagnosticToFluentRecord(Diagnostic diagnostic) {
        return FluentRecord.create(diagnosticType)
                .put("name", diagnostic.getName())
                .put("value", diagnostic.getValue())
                .put("timestamp",
                        API.javaToCore(TalsatraTypeLong.TIMESTAMP, diagnostic.getTimestamp()))
                .toValue();
    }
}
