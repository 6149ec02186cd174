// Stand-in for the platform: formats message patterns and their arguments for one locale.
package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;

public class LocaleFormatter {
  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale == null ? Locale.US : locale;
  }

  public Locale getLocale() {
    return locale;
  }

  public String format(String pattern, Object... args) {
    return new MessageFormat(pattern, locale).format(args == null ? new Object[0] : args);
  }

  /** The argument as text in this locale (numbers and dates through MessageFormat). */
  public String formatArgument(Object arg) {
    return arg == null ? null : new MessageFormat("{0}", locale).format(new Object[] {arg});
  }

  /** Each argument as text in this locale. */
  public String[] formatArguments(Object[] args) {
    String[] strings = new String[args.length];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = formatArgument(args[i]);
    }
    return strings;
  }
}
