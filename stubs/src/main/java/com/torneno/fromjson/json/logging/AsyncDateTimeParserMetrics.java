// Stand-in for the platform's JSON conversion library: counts the strings the designer's locale
// date check looked at and how many of them read as dates.
package com.torneno.fromjson.json.logging;

import java.util.concurrent.atomic.AtomicLong;

public class AsyncDateTimeParserMetrics {
  private final AtomicLong checked = new AtomicLong();
  private final AtomicLong matched = new AtomicLong();

  public void recordChecked(boolean isDate) {
    checked.incrementAndGet();
    if (isDate) {
      matched.incrementAndGet();
    }
  }
}
