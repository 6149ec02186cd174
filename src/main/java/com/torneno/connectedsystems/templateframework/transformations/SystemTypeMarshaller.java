package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.functions.EncryptionStringService;
import com.torneno.core.Constants;

/**
 * Converts values between their stored and external forms. Only encrypted and boolean types
 * change; every other value passes through.
 */
public final class SystemTypeMarshaller {
    private final EncryptionStringService encryptionStringService;

    public SystemTypeMarshaller(EncryptionStringService encryptionStringService) {
        this.encryptionStringService = encryptionStringService;
    }


    private static final TypeReference ENCRYPTED_TYPE_REF = TypeReference.from(SystemType.ENCRYPTED);
    public static final TypeReference BOOLEAN_TYPE_REF = TypeReference.from(SystemType.BOOLEAN);
    public static final TypeReference FOLDER_TYPE_REF = TypeReference.from(SystemType.FOLDER);

    /**
     * Converts the internal representation of a value to its external representation
     */
    public Object externalize(TypeReference typeReference, Object stateValue) {
        // Encrypted: convert to decrypted string
        if (typeReference.equals(ENCRYPTED_TYPE_REF)) {
            if (stateValue == null) {
                // an unset encrypted value is returned as an empty string
                return "";
            } else {
                // Stored encrypted values are strings, so any other object throws
                // ClassCastException.
                return encryptionStringService.decryptFromString((String) stateValue);
            }
        }
        // Boolean: convert to a Java boolean
        if (typeReference.equals(BOOLEAN_TYPE_REF)) {
            // Only a value equal to Constants.BOOLEAN_TRUE gives true; null or any other value
            // gives false.
            return stateValue != null && Constants.BOOLEAN_TRUE.equals(stateValue);
        }
        return stateValue;
    }

    /**
     * Converts the external representation of the value back to its internal representation
     *
     * @param stateType,  SystemType or TypeReference for connector specific type
     * @param stateValue, The value to be converted
     * @return Converted value
     */
    public Object internalize(TypeReference stateType, Object stateValue) {
        if (stateType.equals(ENCRYPTED_TYPE_REF)) {
            // Only encrypted values are converted back; booleans and all other types are returned
            // as given.
            return encryptionStringService.encryptToString((String) stateValue);
        }
        return stateValue;
    }

}
