// Stand-in for the platform: JSON text to a TypedValue: objects to dictionaries (keys in order),
// arrays to lists of Any Type, text, whole numbers to Integer (Decimal beyond its range), other
// numbers to Decimal, booleans, null. Text that is not JSON fails with INVALID_JSON_OBJECT.
package com.torneno.type.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonConverter {
  private static final ObjectMapper JSON = new ObjectMapper();

  private JsonConverter() {
  }

  public static TypedValue fromJson(String json, JsonContext context) {
    JsonNode node;
    try {
      node = JSON.readTree(json);
    } catch (IOException e) {
      throw new TalsatraRuntimeException(e, ErrorCode.INVALID_JSON_OBJECT, json);
    }
    if (node == null || node.isMissingNode()) {
      throw new TalsatraRuntimeException(ErrorCode.INVALID_JSON_OBJECT, json);
    }
    return toTypedValue(node);
  }

  private static TypedValue toTypedValue(JsonNode node) {
    if (node.isObject()) {
      Map<TypedValue, TypedValue> map = new LinkedHashMap<>();
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
        Map.Entry<String, JsonNode> e = it.next();
        map.put(new TypedValue(TalsatraTypeLong.STRING, e.getKey()), toTypedValue(e.getValue()));
      }
      return new TypedValue(TalsatraTypeLong.DICTIONARY, map);
    }
    if (node.isArray()) {
      TypedValue[] items = new TypedValue[node.size()];
      for (int i = 0; i < items.length; i++) {
        items[i] = toTypedValue(node.get(i));
      }
      return new TypedValue(com.torneno.core.expr.portable.Type.LIST_OF_VARIANT.getTypeId(), items);
    }
    if (node.isTextual()) {
      return new TypedValue(TalsatraTypeLong.STRING, node.textValue());
    }
    if (node.isBoolean()) {
      return new TypedValue(TalsatraTypeLong.BOOLEAN, node.booleanValue());
    }
    if (node.isIntegralNumber() && node.canConvertToInt()) {
      return new TypedValue(TalsatraTypeLong.INTEGER, node.intValue());
    }
    if (node.isNumber()) {
      return new TypedValue(TalsatraTypeLong.DOUBLE, node.doubleValue());
    }
    return new TypedValue(TalsatraTypeLong.NULL, null);
  }
}
