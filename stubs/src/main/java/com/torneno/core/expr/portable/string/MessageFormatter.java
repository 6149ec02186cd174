// Stand-in for the platform: a message pattern ({0}, {1} ...) formatted for a locale.
package com.torneno.core.expr.portable.string;

import java.text.MessageFormat;
import java.util.Locale;

public final class MessageFormatter {
  private final MessageFormat format;

  private MessageFormatter(String pattern, Locale locale) {
    this.format = new MessageFormat(pattern, locale);
  }

  public static MessageFormatter of(String pattern, Locale locale) {
    return new MessageFormatter(pattern, locale);
  }

  public String format(Object... args) {
    return format.format(args);
  }
}
