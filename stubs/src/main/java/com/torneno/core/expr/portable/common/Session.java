// Stand-in for the platform: the locale and time zone an evaluation runs in.
package com.torneno.core.expr.portable.common;

import java.util.Locale;
import java.util.TimeZone;

public interface Session {
  Locale getLocale();

  TimeZone getTimeZone();
}
