/*
 * Carries a locale and time zone set once at construction, and each getter returns the stored
 * reference unchanged with no defaulting.
 */
package com.torneno.connectedsystems.templateframework.functions;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A ServiceContext holding a fixed locale and time zone.
 */
public class ServiceContextImpl implements ServiceContext {
    private final Locale locale;
    private final TimeZone timeZone;

    /**
     * Null arguments are kept as given and come back from the getters.
     */
    public ServiceContextImpl(Locale locale, TimeZone timeZone) {
        this.locale = locale;
        this.timeZone = timeZone;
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
