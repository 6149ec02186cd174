/*
 * Parses Salesforce field values that arrive as text into Java objects, choosing the parse by
 * either a SOAP type name or a stored platform Type name. Both entry points return null for null
 * or empty text, and both use getTimeStamp and getTime for date-time and time values.
 * KnownXsdTypes lists the recognised SOAP type strings and maps any other string to INVALID.
 */
package com.torneno.connectedsystems.salesforce.converters;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.string.Strings;

import java.sql.Date;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class SalesforceDataTypeToJavaConverter {

    public enum KnownXsdTypes {
        TNS_ID("tns:ID"), BOOLEAN("xsd:boolean"), DOUBLE("xsd:double"), DATE("xsd:date"), DATETIME("xsd:dateTime"),
        INTEGER("xsd:int"), STRING("xsd:string"), TIME("xsd:time"), INVALID("invalid");

        private String definition;

        KnownXsdTypes(String definition) {
            this.definition = definition;
        }

        public String getDefinition() {
            return definition;
        }

        /**
         * Scans the constants in order. An unknown or null definition returns INVALID, and so does
         * the string "invalid" itself.
         */
        static KnownXsdTypes parse(String definition) {
            for (KnownXsdTypes type : KnownXsdTypes.values()) {
                if (type.definition.equals(definition)) {
                    return type;
                }
            }
            return INVALID;
        }
    }

    /**
     * Holds the definition string of every constant, including "invalid".
     */
    public static final Set<String> KNOWN_XSD_TYPES = Arrays.stream(KnownXsdTypes.values()).map(o -> o.getDefinition()).collect(Collectors.toSet());
    /**
     * The pattern requires three millisecond digits and an offset such as Z or +01.
     * LocalDateTime.parse reads the offset but does not apply it, so the wall-clock time is kept
     * exactly as written.
     */
    public final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
    /**
     * Accepts times with an offset, such as 10:15:30Z or 10:15:30+01:00; LocalTime.parse then
     * drops the offset.
     */
    public final DateTimeFormatter timeFormat = DateTimeFormatter.ISO_OFFSET_TIME;

    /**
     * @return Corresponding Java datatype
     */
    public Object getJavaValueFromSoapType(String soapType, String value) {
        // This check runs before the type is examined, so empty text becomes null for every type,
        // including strings.
        if(Strings.isNullOrEmpty(value)) {
            return null;
        }
        switch (KnownXsdTypes.parse(soapType)) {
            case BOOLEAN:
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // gives false.
                return Boolean.valueOf(value);
            case DOUBLE:
                return Double.parseDouble(value);
            case DATE:
                // Date.valueOf expects yyyy-[m]m-[d]d and throws IllegalArgumentException for any
                // other text.
                return Date.valueOf(value);
            case DATETIME:
                return getTimeStamp(value);
            case INTEGER:
                return Integer.parseInt(value);
            case TIME:
                return getTime(value);
            case STRING:
            case TNS_ID:
            case INVALID:
            // IDs, strings and unrecognised types return the text unchanged.
            default:
                return value;
        }
    }

    /**
     * @return Corresponding Java datatype
     */
    public Object getJavaValueFromStoredType(String storedFieldType, String value) {
        if(Strings.isNullOrEmpty(value)) {
            return null;
        }

        Type fieldType = Type.getType(storedFieldType);

        if(Type.BOOLEAN.equals(fieldType)) {
            return Boolean.valueOf(value);
        }

        if(Type.DOUBLE.equals(fieldType)) {
            return Double.valueOf(value);
        }

        if(Type.DATE.equals(fieldType)) {
            return Date.valueOf(value);
        }

        if(Type.TIMESTAMP.equals(fieldType)) {
            return getTimeStamp(value);
        }

        if(Type.INTEGER.equals(fieldType)) {
            return Integer.valueOf(value);
        }

        if(Type.TIME.equals(fieldType)) {
            return getTime(value);
        }

        if(Type.STRING.equals(fieldType) || Type.GROUP.equals(fieldType) || Type.USERNAME.equals(fieldType)) {
            return value;
        }

        // Types not matched above are rejected here, whereas getJavaValueFromSoapType returns
        // unmatched types as text.
        throw new IllegalArgumentException("Cannot deduce java type based of stored field type " + storedFieldType);
    }

    private Object getTimeStamp(String value) {
        try {
            // Timestamp.valueOf reads the parsed wall-clock time in the JVM default time zone. A
            // parse failure is rethrown as a RuntimeException with the original exception as its
            // cause.
            return java.sql.Timestamp
                .valueOf(LocalDateTime.parse(value, dateTimeFormat));
        } catch (DateTimeParseException e) {
            throw new RuntimeException("Error while parsing datetime value.", e);
        }
    }

    private Object getTime(String value) {
        try {
            return java.sql.Time.valueOf(LocalTime.parse(value, timeFormat));
        } catch (DateTimeParseException e) {
            throw new RuntimeException("Error while parsing time value.", e);
        }
    }
}
