// Stand-in for the platform: a failed save, read or delete of a design object.
package com.torneno.object.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

public class TalsatraObjectActionException extends TalsatraException {

  public TalsatraObjectActionException(ErrorCode errorCode, Throwable cause, Object... args) {
    super(cause, errorCode, args);
  }
}
