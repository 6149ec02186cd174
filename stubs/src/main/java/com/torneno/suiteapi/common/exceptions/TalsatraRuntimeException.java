// Stand-in for the platform: the unchecked exception that carries an error code and its arguments.
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

public class TalsatraRuntimeException extends RuntimeException {
  private final ErrorCode errorCode;
  private final Object[] errorCodeArguments;

  public TalsatraRuntimeException(ErrorCode errorCode, Object... args) {
    this(null, errorCode, args);
  }

  public TalsatraRuntimeException(Throwable cause, ErrorCode errorCode, Object... args) {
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

  /** The checked form of this error, with the same code, arguments and cause. */
  public TalsatraException toTalsatraException() {
    return new TalsatraException(getCause(), errorCode, errorCodeArguments);
  }
}
