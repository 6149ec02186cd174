package com.torneno.connectedsystems.contracts;

import java.util.Date;

/**
 * This contract fixes no pattern, locale or time zone for the output.
 */
public interface DateLocalizer {
    /**
     * Formats the given date as a string
     * @param date the date to format
     * @return a string representation of the date
     */
    String format(Date date);
}
