// Stand-in for the platform: reads a connected system's stored configuration descriptor (shared
// parameter "configurationDescriptor": {types, state}) for its import-customizable fields.
package com.torneno.ix.data.connectedsystemix;

import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
final class StoredConfigurationDescriptors {
  static final String CONFIGURATION_DESCRIPTOR = "configurationDescriptor";
  static final String STATE = "state";
  private static final String TYPES = "types";
  private static final String TYPE_TAG = "#t";

  private StoredConfigurationDescriptors() {
  }

  /** The dictionary under the key, or null when the key holds none. */
  static Dictionary dictionaryAt(Object holder, String key) {
    if (!(holder instanceof AbstractTalsatraMap) || !((AbstractTalsatraMap) holder).containsKey(key)) {
      return null;
    }
    Object value = ((AbstractTalsatraMap) holder).getAtKey(key);
    if (value instanceof Value) {
      value = Devariant.devariant((Value) value).getValue();
    }
    return value instanceof Dictionary ? (Dictionary) value : null;
  }

  static Dictionary configurationDescriptor(Value sharedConfigParameters) {
    Value devariant = sharedConfigParameters == null ? null : Devariant.devariant(sharedConfigParameters);
    return devariant == null ? null : dictionaryAt(devariant.getValue(), CONFIGURATION_DESCRIPTOR);
  }

  /**
   * The import-customizable property descriptors of the root state's type, by key. Each is a
   * dictionary with at least "key" and "type".
   */
  static Map<String, Dictionary> importCustomizableProperties(Value sharedConfigParameters) {
    Map<String, Dictionary> properties = new LinkedHashMap<>();
    Dictionary descriptor = configurationDescriptor(sharedConfigParameters);
    Dictionary state = dictionaryAt(descriptor, STATE);
    Dictionary types = dictionaryAt(descriptor, TYPES);
    if (state == null || types == null) {
      return properties;
    }
    Object typeRef = state.getAtKey(TYPE_TAG);
    String typeName = typeRef == null ? null : String.valueOf(typeRef).substring(String.valueOf(typeRef).lastIndexOf('/') + 1);
    Dictionary type = typeName == null ? null : dictionaryAt(types, typeName);
    if (type == null) {
      return properties;
    }
    for (Dictionary property : propertyList(type)) {
      Object key = property.getAtKey("key");
      Value customizable = property.getDevariantValue("isImportCustomizable");
      if (key != null && customizable != null && !customizable.isNull() && customizable.booleanValue()) {
        properties.put(String.valueOf(key), property);
      }
    }
    return properties;
  }

  private static List<Dictionary> propertyList(Dictionary type) {
    List<Dictionary> list = new ArrayList<>();
    Value properties = type.getDevariantValue("properties");
    Object items = properties == null ? null : properties.getValue();
    if (items instanceof Object[]) {
      for (Object item : (Object[]) items) {
        Object unwrapped = item instanceof Value ? Devariant.devariant((Value) item).getValue() : item;
        if (unwrapped instanceof Dictionary) {
          list.add((Dictionary) unwrapped);
        }
      }
    }
    return list;
  }
}
