// Stand-in for the platform: date formatting in the user's locale and time zone.
package com.torneno.globalization;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.TimeZone;
import com.torneno.services.ServiceContext;

import java.util.Date;

public final class BaseCalendarUtils {

  private BaseCalendarUtils() {
  }

  /** The date-and-time format of the date-time picker: short date and time in the context's locale and zone. */
  public static DateFormat getDatetimePickerFormatter(ServiceContext serviceContext) {
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, serviceContext.getLocale());
    format.setTimeZone(TimeZone.getTimeZone(serviceContext.getTimeZone().getID()));
    return format;
  }

  public static String format(Date value, DateFormat format) {
    return value == null ? "" : format.format(value);
  }
}
