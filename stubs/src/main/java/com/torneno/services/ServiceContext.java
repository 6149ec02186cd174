// Stand-in for the platform: who a call runs as, in which locale and time zone.
package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

public interface ServiceContext {
  String getName();

  Locale getLocale();

  TimeZone getTimeZone();
}
