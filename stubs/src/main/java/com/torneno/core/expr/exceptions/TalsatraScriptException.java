// Stand-in for the platform: an evaluation error raised by a platform function.
package com.torneno.core.expr.exceptions;

public class TalsatraScriptException extends ScriptException {
  private static final long serialVersionUID = 1L;

  public TalsatraScriptException(String message) {
    super(message);
  }
}
