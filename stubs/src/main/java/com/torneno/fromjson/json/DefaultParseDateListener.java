// Stand-in for the platform's JSON conversion library: passes every event on, except that a string
// holding an ISO-8601 date-time with an offset (2024-01-31T10:15:30Z) or a date (2024-01-31) becomes a
// custom value: Transit "DT" (epoch milliseconds) or "D" (epoch days).
package com.torneno.fromjson.json;

import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonListenerNotifier;
import com.torneno.streamingjson.JsonType;

import com.cognitect.transit.TransitFactory;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.regex.Pattern;

public class DefaultParseDateListener implements ParseDateListener {
  static final String DATE_TIME_TAG = "DT";
  static final String DATE_TAG = "D";
  private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:\\d{2})");
  private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
  private static final int MAX_DATE_LENGTH = 40;
  private static final TransitEncoder TRANSIT = new TransitEncoder(Collections.emptyMap());

  private final JsonListenerNotifier notifier = new JsonListenerNotifier();
  private StringBuilder pending;
  private String[] pendingPath;

  @Override
  public void addListener(JsonListener listener) {
    notifier.addListener(listener);
  }

  @Override
  public void init() {
    notifier.init();
  }

  @Override
  public void startValue(String[] path, JsonType type) {
    if (type == JsonType.STRING) {
      pending = new StringBuilder();
      pendingPath = path;
    } else {
      notifier.startValue(path, type);
    }
  }

  @Override
  public void stringPartialValue(char[] chars, int len) {
    if (pending != null && pending.length() + len <= MAX_DATE_LENGTH) {
      pending.append(chars, 0, len);
      return;
    }
    if (pending != null) {
      flushAsString();
    }
    notifier.stringPartialValue(chars, len);
  }

  @Override
  public void endValue(String[] path, JsonType type) {
    if (type == JsonType.STRING && pending != null) {
      String custom = asDate(pending.toString());
      if (custom != null) {
        pending = null;
        notifier.startValue(path, JsonType.CUSTOM);
        notifier.customValue(custom);
        notifier.endValue(path, JsonType.CUSTOM);
        return;
      }
      flushAsString();
    }
    notifier.endValue(path, type);
  }

  @Override
  public void numberValue(BigDecimal value) {
    notifier.numberValue(value);
  }

  @Override
  public void booleanValue(boolean value) {
    notifier.booleanValue(value);
  }

  @Override
  public void nullValue() {
    notifier.nullValue();
  }

  @Override
  public void customValue(Object value) {
    notifier.customValue(value);
  }

  @Override
  public void cleanup() {
    notifier.cleanup();
  }

  private void flushAsString() {
    String text = pending.toString();
    pending = null;
    notifier.startValue(pendingPath, JsonType.STRING);
    if (!text.isEmpty()) {
      notifier.stringPartialValue(text.toCharArray(), text.length());
    }
  }

  private static String asDate(String text) {
    try {
      if (DATE_TIME.matcher(text).matches()) {
        return tagged(DATE_TIME_TAG, OffsetDateTime.parse(text).toInstant().toEpochMilli());
      }
      if (DATE.matcher(text).matches()) {
        return tagged(DATE_TAG, LocalDate.parse(text).toEpochDay());
      }
    } catch (DateTimeParseException e) {
      return null;
    }
    return null;
  }

  private static String tagged(String tag, long rep) {
    return TRANSIT.encode(TransitFactory.taggedValue(tag, rep));
  }
}
