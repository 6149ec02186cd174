// Stand-in for the platform: conversions of date-times. The value model stores a date-time as a
// Double, the days since 1970-01-01T00:00Z ("k-timestamp").
package com.torneno.core.type;

import java.sql.Timestamp;

public final class Cast {
  private static final double MS_PER_DAY = 86_400_000d;

  private Cast() {
  }

  public static double toKTimestamp(long epochMillis) {
    return epochMillis / MS_PER_DAY;
  }

  public static long toJavaTimestamp(double kTimestamp) {
    return Math.round(kTimestamp * MS_PER_DAY);
  }

  public static Timestamp toTimestamp(double kTimestamp) {
    return new Timestamp(toJavaTimestamp(kTimestamp));
  }
}
