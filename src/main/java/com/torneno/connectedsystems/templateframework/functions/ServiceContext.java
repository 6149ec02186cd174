/*
 * Supplies the locale and time zone of the current service context.
 */
package com.torneno.connectedsystems.templateframework.functions;

import java.util.Locale;
import java.util.TimeZone;

public interface ServiceContext {
    Locale getLocale();
    TimeZone getTimeZone();
}
