// Stand-in for the platform: applies the values of an import customization file to a connected
// system's shared parameters: each value given for an import-customizable field is converted to the
// field's type and written into the stored configuration descriptor's state.
package com.torneno.ix.data.connectedsystemix;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.ix.ParameterizedImportProperties;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.util.Map;
import java.util.Optional;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConnectedSystemHaulDelegate {
  private final InternalEncryptionService internalEncryptionService;

  ConnectedSystemHaulDelegate(InternalEncryptionService internalEncryptionService) {
    this.internalEncryptionService = internalEncryptionService;
  }

  /**
   * The shared parameters with the import's values applied. Fields are taken from the exported
   * parameters' descriptor; the values are written onto the current parameters.
   */
  public Value updateUpdateParameters(Value exportedSharedConfigParameters, Value currentSharedConfigParameters,
      ParameterizedImportProperties<String> importProperties, String uuid, boolean isCreate) throws TalsatraException {
    Map<String, Dictionary> properties = StoredConfigurationDescriptors.importCustomizableProperties(exportedSharedConfigParameters);
    Dictionary shared = (Dictionary) Devariant.devariant(currentSharedConfigParameters).getValue();
    Dictionary descriptor = StoredConfigurationDescriptors.configurationDescriptor(currentSharedConfigParameters);
    if (descriptor == null) {
      throw new TalsatraException(ErrorCode.CONNECTED_SYSTEM_INVALID_PROPERTY_CREATE, uuid);
    }
    Dictionary state = StoredConfigurationDescriptors.dictionaryAt(descriptor, StoredConfigurationDescriptors.STATE);
    for (Map.Entry<String, Dictionary> property : properties.entrySet()) {
      Optional<String> given = importProperties.get(property.getKey());
      if (given.isPresent()) {
        state = state.set(property.getKey(), convert(property.getKey(), property.getValue(), given.get()));
      }
    }
    descriptor = descriptor.set(StoredConfigurationDescriptors.STATE, Type.DICTIONARY.valueOf(state));
    shared = shared.set(StoredConfigurationDescriptors.CONFIGURATION_DESCRIPTOR, Type.DICTIONARY.valueOf(descriptor));
    return Type.DICTIONARY.valueOf(shared);
  }

  private Value convert(String key, Dictionary property, String text) throws TalsatraException {
    Value required = property.getDevariantValue("isRequired");
    if (text.isEmpty()) {
      if (required != null && !required.isNull() && required.booleanValue()) {
        throw new TalsatraException(ErrorCode.CONNECTED_SYSTEM_MISSING_PROPERTY_CREATE, key);
      }
      return Type.NULL.nullValue();
    }
    String type = String.valueOf(property.getAtKey("type"));
    try {
      switch (type) {
        case "INTEGER":
          return Type.INTEGER.valueOf(Integer.valueOf(text.trim()));
        case "DOUBLE":
          return Type.DOUBLE.valueOf(Double.valueOf(text.trim()));
        case "BOOLEAN":
          return booleanValue(key, text.trim());
        case "ENCRYPTED":
          return Type.ENCRYPTED_TEXT.valueOf(internalEncryptionService.encryptToString(text));
        default:
          return Type.STRING.valueOf(text);
      }
    } catch (NumberFormatException e) {
      throw new TalsatraException(e, ErrorCode.CONNECTED_SYSTEM_INVALID_PROPERTY_CREATE, key);
    }
  }

  private static Value booleanValue(String key, String text) throws TalsatraException {
    if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
      return Value.TRUE;
    }
    if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
      return Value.FALSE;
    }
    throw new TalsatraException(ErrorCode.CONNECTED_SYSTEM_INVALID_PROPERTY_CREATE, key);
  }
}
