// Stand-in for the platform: a value that cannot be cast to the type asked for.
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;

public class TypeCastException extends TalsatraRuntimeException {
  private static final long serialVersionUID = 1L;

  public TypeCastException(Type<?> from, Type<?> to) {
    super(ErrorCode.CSTF_INVALID_CAST_EXCEPTION, from.getTypeName(), to.getTypeName());
  }
}
