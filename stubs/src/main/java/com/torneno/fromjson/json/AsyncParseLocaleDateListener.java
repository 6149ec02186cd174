// Stand-in for the platform's JSON conversion library: in the integration designer, checks each
// short string value for a date written in the user's locale (short or medium style) and records
// the outcome in the metrics; it changes nothing in the conversion.
package com.torneno.fromjson.json;

import com.torneno.fromjson.json.logging.AsyncDateTimeParserMetrics;
import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonType;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class AsyncParseLocaleDateListener implements JsonListener {
  private static final int MAX_DATE_LENGTH = 40;

  private final AsyncDateTimeParserMetrics metrics;
  private StringBuilder text;

  public AsyncParseLocaleDateListener(AsyncDateTimeParserMetrics metrics) {
    this.metrics = metrics;
  }

  @Override
  public void init() {
  }

  @Override
  public void startValue(String[] path, JsonType type) {
    text = type == JsonType.STRING ? new StringBuilder() : null;
  }

  @Override
  public void stringPartialValue(char[] chars, int len) {
    if (text != null) {
      text.append(chars, 0, len);
    }
  }

  @Override
  public void endValue(String[] path, JsonType type) {
    if (type == JsonType.STRING && text != null && text.length() > 0 && text.length() <= MAX_DATE_LENGTH) {
      metrics.recordChecked(isLocaleDate(text.toString()));
    }
    text = null;
  }

  @Override
  public void numberValue(BigDecimal value) {
  }

  @Override
  public void booleanValue(boolean value) {
  }

  @Override
  public void nullValue() {
  }

  @Override
  public void cleanup() {
  }

  private static boolean isLocaleDate(String value) {
    for (int style : new int[] {DateFormat.SHORT, DateFormat.MEDIUM}) {
      DateFormat format = DateFormat.getDateInstance(style, Locale.getDefault());
      format.setLenient(false);
      ParsePosition position = new ParsePosition(0);
      if (format.parse(value, position) != null && position.getIndex() == value.length()) {
        return true;
      }
    }
    return false;
  }
}
