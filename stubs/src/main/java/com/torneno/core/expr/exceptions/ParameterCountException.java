// Stand-in for the platform: thrown when a function gets too few or too many arguments.
package com.torneno.core.expr.exceptions;

public class ParameterCountException extends ExpressionRuntimeException {
  private static final long serialVersionUID = 1L;

  public ParameterCountException(int count, int min, int max) {
    super(min == max ? "Expected " + min + " parameter(s), but found " + count
        : "Expected " + min + " to " + max + " parameters, but found " + count);
  }

  /** Throws unless min <= args.length <= max. */
  public static void check(Object[] args, int min, int max) {
    int count = args == null ? 0 : args.length;
    if (count < min || count > max) {
      throw new ParameterCountException(count, min, max);
    }
  }

  /** The same check, for functions whose arity was widened over time. */
  public static void checkBackwardsCompatible(Object[] args, int min, int max) {
    check(args, min, max);
  }
}
