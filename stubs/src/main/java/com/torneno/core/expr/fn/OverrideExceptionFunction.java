// Stand-in for the platform: a special function that evaluates its first argument and, where that
// fails with a platform error, fails instead with a message of its own: the detail its subclass
// makes from the error (parseExceptionDetail), from an error it wraps
// (parseTalsatraRuntimeCauseDetails), or from another cause (parseOtherCauseDetails).
package com.torneno.core.expr.fn;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;

import java.util.Locale;
import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class OverrideExceptionFunction extends SpecialFunction {
  private static final long serialVersionUID = 1L;

  protected final Id id;
  protected final Args args;
  private final transient EvalPath lexicalEvalPath;
  private final transient TalsatraScriptContext lexicalContext;
  private final Type castType;

  protected OverrideExceptionFunction(EvalPath lexicalEvalPath, TalsatraScriptContext lexicalContext, TokenText source,
      Id id, Args args) {
    super(source, args.getBody());
    this.id = id;
    this.args = args;
    this.lexicalEvalPath = lexicalEvalPath;
    this.lexicalContext = lexicalContext;
    this.castType = null;
  }

  protected OverrideExceptionFunction(OverrideExceptionFunction copy, Type castType) {
    super(copy.source, copy.getBody());
    this.id = copy.id;
    this.args = copy.args;
    this.lexicalEvalPath = copy.lexicalEvalPath;
    this.lexicalContext = copy.lexicalContext;
    this.castType = castType;
  }

  protected OverrideExceptionFunction(OverrideExceptionFunction copy, Tree[] body) {
    super(copy.source, body);
    this.id = copy.id;
    this.args = Args.of(copy.args.getName(), body);
    this.lexicalEvalPath = copy.lexicalEvalPath;
    this.lexicalContext = copy.lexicalContext;
    this.castType = copy.castType;
  }

  public abstract OverrideExceptionFunction withChildren(Tree[] body);

  public abstract OverrideExceptionFunction withCastType(Type castType);

  protected boolean sameCastType(Type castType) {
    return Objects.equals(this.castType, castType);
  }

  /** Throws where the call has the wrong number of arguments. */
  protected abstract void validateNumParameters(Tree[] body);

  /** This call bound to the path and context it is written in. */
  protected abstract OverrideExceptionFunction defer0(EvalPath lexicalEvalPath, TalsatraScriptContext lexicalContext);

  @Override
  public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
    Tree[] body = getBody();
    validateNumParameters(body);
    TalsatraScriptContext ctx = lexicalContext != null ? lexicalContext : context;
    EvalPath path = lexicalEvalPath != null ? lexicalEvalPath : evalPath;
    try {
      Value value = body[0].eval(path, ctx);
      return castType == null ? value : castType.cast(value, ctx.getSession());
    } catch (TalsatraRuntimeException e) {
      Locale locale = ctx.getLocale();
      String detail;
      if (e.getCause() instanceof TalsatraRuntimeException) {
        detail = parseTalsatraRuntimeCauseDetails(e, locale);
      } else if (e.getCause() != null) {
        detail = parseOtherCauseDetails(e, locale);
      } else {
        detail = parseExceptionDetail(e, locale);
      }
      throw new ExpressionRuntimeException(e, ErrorCode.GENERIC_ERROR, detail);
    }
  }

  /** The error's arguments, or its message where it has none. */
  protected String parseExceptionDetail(TalsatraRuntimeException e, Locale locale) {
    String[] arguments = e.getErrorCodeArgumentsAsStringArray(locale);
    return arguments.length == 0 ? e.getMessage() : String.join(" ", arguments);
  }

  protected String parseTalsatraRuntimeCauseDetails(TalsatraRuntimeException e, Locale locale) {
    return parseExceptionDetail((TalsatraRuntimeException) e.getCause(), locale);
  }

  protected String parseOtherCauseDetails(TalsatraRuntimeException e, Locale locale) {
    return e.getCause().getMessage();
  }
}
