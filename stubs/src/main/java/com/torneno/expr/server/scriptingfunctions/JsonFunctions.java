// Stand-in for the platform's JSON expression functions: values to JSON text. Dictionaries, maps
// and records become objects, lists arrays, booleans true/false, date-times ISO-8601 text,
// documents the context's document markers; with
// the context's switch, null and empty fields are left out of objects.
package com.torneno.expr.server.scriptingfunctions;

import com.torneno.core.API;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.json.JsonContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Timestamp;

public final class JsonFunctions {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

  private JsonFunctions() {
  }

  public static JsonContext buildJsonContext(TypeService typeService, boolean includeNullFields) {
    return new JsonContext(typeService);
  }

  public static String tojson(TypeService typeService, TypedValue value, JsonContext context) {
    try {
      return MAPPER.writeValueAsString(toNode(API.typedValueToValue(value), context));
    } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  private static JsonNode toNode(Value<?> value, JsonContext context) {
    boolean dropEmpty = context.isRemoveNullOrEmptyFields();
    Value<?> v = Devariant.devariant(value);
    Object storage = v.getValue();
    if (storage == null) {
      return NODES.nullNode();
    }
    Type<?> type = v.getType();
    if (type.isListType()) {
      ArrayNode array = NODES.arrayNode();
      for (Object item : (Object[]) storage) {
        array.add(toNode(Value.valueOf(item), context));
      }
      return array;
    }
    if (storage instanceof FieldAddressable) {
      FieldAddressable fields = (FieldAddressable) storage;
      ObjectNode object = NODES.objectNode();
      for (String key : fields.getFieldKeys()) {
        JsonNode node = toNode(fields.getValue(key), context);
        if (dropEmpty && (node.isNull() || (node.isContainerNode() && node.isEmpty()) || (node.isTextual() && node.asText().isEmpty()))) {
          continue;
        }
        object.set(key, node);
      }
      return object;
    }
    if (type.isType(Type.DOCUMENT)) {
      return NODES.textNode(context.serializeDocument(((Number) storage).longValue()));
    }
    if (type.isType(Type.BOOLEAN)) {
      return NODES.booleanNode(((Number) storage).intValue() != 0);
    }
    if (storage instanceof Timestamp) {
      return NODES.textNode(((Timestamp) storage).toInstant().toString());
    }
    if (storage instanceof Integer || storage instanceof Long) {
      return NODES.numberNode(((Number) storage).longValue());
    }
    if (storage instanceof Number) {
      return NODES.numberNode(((Number) storage).doubleValue());
    }
    return NODES.textNode(String.valueOf(storage));
  }
}
