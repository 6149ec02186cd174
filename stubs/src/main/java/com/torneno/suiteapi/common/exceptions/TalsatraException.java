// Stand-in for the platform: the checked exception that carries an error code and its arguments.
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

public class TalsatraException extends Exception {
  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;

  public TalsatraException() {
    this(ErrorCode.GENERIC_RUNTIME_ERROR);
  }

  public TalsatraException(ErrorCode errorCode, Object... args) {
    this(null, errorCode, args);
  }

  public TalsatraException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(errorCode.getMessage(new LocaleFormatter(Locale.US), args), cause);
    this.errorCode = errorCode;
    this.errorCodeArguments = args == null ? new Object[0] : args;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public Object[] getErrorCodeArguments() {
    return errorCodeArguments.clone();
  }

  public String[] getErrorCodeArgumentsAsStringArray(Locale locale) {
    return new LocaleFormatter(locale).formatArguments(errorCodeArguments);
  }

  public String getLocalizedMessage(Locale locale) {
    return errorCode.getMessage(new LocaleFormatter(locale), errorCodeArguments);
  }
}
