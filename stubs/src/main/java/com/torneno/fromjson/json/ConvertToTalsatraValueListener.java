// Stand-in for the platform's JSON conversion library: builds the expression value of the JSON it
// hears. Objects become dictionaries, arrays lists of Any Type (flattened into one list when asked),
// strings text, whole numbers integers (decimals beyond), booleans booleans, null a null value; the
// custom values from the listeners before it (Transit: DOC document id, DT epoch milliseconds, D
// epoch days) become documents, date-times and dates.
package com.torneno.fromjson.json;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.fromjson.json.logging.JsonTalsatraValueLoggerImpl;
import com.torneno.streamingjson.AbstractPublisher;
import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonType;

import com.cognitect.transit.TaggedValue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConvertToTalsatraValueListener extends AbstractPublisher implements JsonListener {
  private final JsonTalsatraValueLoggerImpl logger;
  private boolean flattenLists;
  private Deque<Object> containers;
  private StringBuilder text;
  private Value<?> pendingScalar;
  private Value<?> result;

  public ConvertToTalsatraValueListener(JsonTalsatraValueLoggerImpl logger) {
    this.logger = logger;
  }

  public ConvertToTalsatraValueListener withFlattenLists(boolean flattenLists) {
    this.flattenLists = flattenLists;
    return this;
  }

  @Override
  public void init() {
    containers = new ArrayDeque<>();
    result = Type.NULL.nullValue();
  }

  @Override
  public void startValue(String[] path, JsonType type) {
    switch (type) {
      case OBJECT:
        containers.push(new LinkedHashMap<String, Value<?>>());
        break;
      case ARRAY:
        containers.push(new ArrayList<Value<?>>());
        break;
      case STRING:
        text = new StringBuilder();
        break;
      default:
        pendingScalar = Type.NULL.nullValue();
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void endValue(String[] path, JsonType type) {
    Value<?> value;
    switch (type) {
      case OBJECT:
        Map<String, Value<?>> fields = (Map<String, Value<?>>) containers.pop();
        Dictionary dictionary = new Dictionary(fields.keySet().toArray(new String[0]), fields.values().toArray());
        value = Type.DICTIONARY.valueOf(dictionary);
        break;
      case ARRAY:
        List<Value<?>> items = (List<Value<?>>) containers.pop();
        Variant[] variants = items.stream().map(Variant::new).toArray(Variant[]::new);
        value = Type.LIST_OF_VARIANT.valueOf(variants);
        break;
      case STRING:
        value = Type.STRING.valueOf(text.toString());
        text = null;
        break;
      default:
        value = pendingScalar;
    }
    add(path[path.length - 1], value, type);
    logger.logValue(type);
  }

  @Override
  public void stringPartialValue(char[] chars, int len) {
    text.append(chars, 0, len);
  }

  @Override
  public void numberValue(BigDecimal number) {
    BigDecimal stripped = number.stripTrailingZeros();
    if (stripped.scale() <= 0 && stripped.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
        && stripped.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) > 0) {
      pendingScalar = Type.INTEGER.valueOf(stripped.intValueExact());
    } else {
      pendingScalar = Type.DOUBLE.valueOf(number.doubleValue());
    }
  }

  @Override
  public void booleanValue(boolean value) {
    pendingScalar = value ? Value.TRUE : Value.FALSE;
  }

  @Override
  public void nullValue() {
    pendingScalar = Type.NULL.nullValue();
  }

  @Override
  public void customValue(Object value) {
    TaggedValue<?> tagged = TransitEncoder.decodeTagged(String.valueOf(value));
    Object rep = tagged.getRep();
    switch (tagged.getTag()) {
      case "DOC":
        pendingScalar = rep == null ? Type.DOCUMENT.nullValue() : Type.DOCUMENT.valueOf(((Number) rep).intValue());
        break;
      case DefaultParseDateListener.DATE_TIME_TAG:
        pendingScalar = Value.valueOf(new Timestamp(((Number) rep).longValue()));
        break;
      case DefaultParseDateListener.DATE_TAG:
        pendingScalar = Type.DATE.valueOf(((Number) rep).intValue());
        break;
      default:
        pendingScalar = Type.STRING.valueOf(String.valueOf(value));
    }
  }

  @Override
  public void cleanup() {
    publishResults(result);
  }

  @SuppressWarnings("unchecked")
  private void add(String key, Value<?> value, JsonType type) {
    Object parent = containers.peek();
    if (parent == null) {
      result = value;
    } else if (parent instanceof Map) {
      ((Map<String, Value<?>>) parent).put(key, value);
    } else if (flattenLists && type == JsonType.ARRAY) {
      for (Variant item : (Variant[]) value.getValue()) {
        ((List<Value<?>>) parent).add(item.getRuntimeValue());
      }
    } else {
      ((List<Value<?>>) parent).add(value);
    }
  }
}
