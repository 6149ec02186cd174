package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

/**
 * Maps SDK system types to Talsatra types and values. Built-in scalar types are handled here; every
 * other type goes to the TypeSupport registered for it.
 */
public final class CstfSystemTypes {

    private TypeRegistry typeRegistry;

    CstfSystemTypes(TypeRegistry typeRegistry) {
        this.typeRegistry = typeRegistry;
    }

    /**
     * Converts a Java object, corresponding to the CloudSync repr of an SDK type reference (bits or system)
     * into an Talsatra value
     *
     * @return Talsatra value, of type {@link Value}
     */
    public Value toTalsatraType(Object stateValue, TypeReference typeRef) {
        // The type reference's string form must match a SystemType constant name, or valueOf
        // throws IllegalArgumentException.
        SystemType systemType = SystemType.valueOf(typeRef.toString());
        return toTalsatraType(stateValue, systemType);
    }

    /**
     * Converts a Java object, corresponding to the CloudSync repr of an SDK type reference (bits or system)
     * into an Talsatra value
     *
     * @return Talsatra value, of type {@link Value}
     */
    public Value toTalsatraType(Object stateValue, SystemType systemType) {
        Value value;
        // STRING and EXPRESSION expect a String state value; any other object throws
        // ClassCastException.
        if (systemType == SystemType.STRING) {
            value = Type.STRING.valueOf((String) stateValue);
        } else if (systemType == SystemType.DOUBLE) {
            value = toDoubleType(stateValue);
        } else if (systemType == SystemType.INTEGER) {
            value = toIntegerType(stateValue);
        } else if (systemType == SystemType.BOOLEAN) {
            value = toBooleanType(stateValue);
        } else if (systemType == SystemType.EXPRESSION) {
            value = Type.EXPRESSION.valueOf((String) stateValue);
        } else {
            // A type with no registered TypeSupport fails with IllegalStateException instead of
            // returning null.
            Optional<TypeSupport> optionalTypeSupport = typeRegistry.getTypeSupport(systemType);
            value = optionalTypeSupport
                    .map(typeSupport -> typeSupport.toTalsatraValue(stateValue))
                    .orElseThrow(() -> new IllegalStateException(String.format(
                            "Conversion for SystemType '%s' is not implemented.", systemType)));
        }
        return value;
    }

    private Value toDoubleType(Object stateValue) {
        Value value;
        // could come in as a String from external system
        // or CSTF may have generated a function to put a null value
        if (stateValue == null) {
            // A null state value becomes a typed null rather than an error.
            value = Type.DOUBLE.nullValue();
        } else if (stateValue instanceof String) {
            Value<String> stringValue = Type.STRING.valueOf((String) stateValue);
            // Strings are parsed by Talsatra's own cast under the default session, so "3.5" becomes
            // 3.5.
            value = Type.DOUBLE.cast(stringValue, DefaultSession.getDefaultSession());
        } else {
            // Any Number subtype is accepted; for example, a Long 7 becomes 7.0.
            value = Type.DOUBLE.valueOf(((Number) stateValue).doubleValue());
        }
        return value;
    }

    private Value toIntegerType(Object stateValue) {
        Value value;
        // could come in as a String from external system
        // or CSTF may have generated a function to put a null value
        if (stateValue == null) {
            value = Type.INTEGER.nullValue();
        } else if (stateValue instanceof String) {
            Value<String> stringValue = Type.STRING.valueOf((String) stateValue);
            value = Type.INTEGER.cast(stringValue, DefaultSession.getDefaultSession());
        } else {
            // intValue truncates: a Double 2.9 becomes 2, and a Long outside int range wraps.
            value = Type.INTEGER.valueOf(((Number) stateValue).intValue());
        }
        return value;
    }

    private Value toBooleanType(Object stateValue) {
        Value value;
        if (stateValue instanceof Boolean) {
            // The boolean value is built from an integer: true becomes 1 and false becomes 0.
            value = Type.BOOLEAN.valueOf((Boolean) stateValue ? 1 : 0);
        } else if (stateValue instanceof String) {
            Value stringValue = Type.STRING.valueOf((String) stateValue);
            value = Type.BOOLEAN.cast(stringValue, DefaultSession.getDefaultSession());
        } else {
            // Anything that is neither Boolean nor String is cast and unboxed as an Integer, so a
            // Long here throws ClassCastException.
            value = Type.BOOLEAN.valueOf((Integer) stateValue);
        }
        return value;
    }

    private Value toDocumentType(Object stateValue) {
        return toContentType(stateValue, Type.DOCUMENT);
    }

    /**
     * Shared by integer-backed content types such as documents. It handles null, String and Number
     * input the same way as integers.
     */
    private Value toContentType(Object stateValue, Type<Integer> type) {
        Value value;
        // could come in as a String from external system
        // or CSTF may have generated a function to put a null value
        if (stateValue == null) {
            value = type.nullValue();
        } else if (stateValue instanceof String) {
            Value stringValue = Type.STRING.valueOf((String) stateValue);
            value = type.cast(stringValue, DefaultSession.getDefaultSession());
        } else {
            value = type.valueOf(((Number) stateValue).intValue());
        }
        return value;
    }

    /**
     * Keep this in step with toTalsatraType: it has the same scalar branches and the same registry
     * fallback.
     */
    public Type getTalsatraType(SystemType systemType) {
        if (systemType == SystemType.STRING) {
            return Type.STRING;
        } else if (systemType == SystemType.DOUBLE) {
            return Type.DOUBLE;
        } else if (systemType == SystemType.INTEGER) {
            return Type.INTEGER;
        } else if (systemType == SystemType.BOOLEAN) {
            return Type.BOOLEAN;
        } else if (systemType == SystemType.EXPRESSION) {
            return Type.EXPRESSION;
        } else {
            Optional<TypeSupport> optionalTypeSupport = typeRegistry.getTypeSupport(systemType);
            return optionalTypeSupport
                    .map(TypeSupport::getTalsatraType)
                    .orElseThrow(() -> new IllegalStateException(String.format("Unrecognized SystemType: '%s'.", systemType)));
        }
    }

}
