// Stand-in for the platform: a session with a fixed locale and time zone.
package com.torneno.core.expr.portable.common;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class SessionImpl implements Session, Serializable {
  private final Locale locale;
  private final TimeZone timeZone;

  public SessionImpl(Locale locale, TimeZone timeZone) {
    this.locale = locale == null ? Locale.US : locale;
    this.timeZone = timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public TimeZone getTimeZone() {
    return timeZone;
  }
}
