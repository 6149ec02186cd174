/*
 * Formats dates for connected systems with the suite's datetime-picker format. The service context
 * is fetched from the provider on every call rather than stored, so each result follows whichever
 * context is current when format runs.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.contracts.DateLocalizer;
import com.torneno.globalization.BaseCalendarUtils;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.ibm.icu.text.DateFormat;

import java.util.Date;

public class DateLocalizerAdapter implements DateLocalizer
{
    private final ServiceContextProvider serviceContextProvider;

    public DateLocalizerAdapter(ServiceContextProvider serviceContextProvider)
    {
        this.serviceContextProvider = serviceContextProvider;
    }

    @Override
    public String format(Date value)
    {
        ServiceContext sc = serviceContextProvider.get();
        DateFormat dateformat = BaseCalendarUtils.getDatetimePickerFormatter(sc);
        return BaseCalendarUtils.format(value, dateformat);
    }
}
