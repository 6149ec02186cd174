/*
 * Reports whether an evaluated record contains invalid expressions, for an internal script
 * function. The function takes exactly one argument. A null argument returns false. A variant
 * wrapper is unwrapped one level. A non-record type raises a script error.
 * IntegrationExecutionPipeline plays no part here; IntegrationExpressionValidator does the actual
 * check.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.TalsatraScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Takes in an evaluated record value and checks whether it has invalid expressions.
 */
public class ConnectedSystemHasInvalidExpressionsFunction extends PublicFunction {

  private static final String FN_NAME = "connectedsystems_hasInvalidExpressions_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    check(value, 1, 1);
    Value recordAsValue = value[0];
    // A null input counts as having no invalid expressions, so callers get false rather than an
    // error.
    if (recordAsValue.isNull()) {
      return Type.getBooleanValue(false);
    }

    // Only one layer of variant wrapping is removed; the inner Value becomes the one that is
    // type-checked.
    if (recordAsValue.isVariant()) {
      recordAsValue = (Value) recordAsValue.getValue();
    }

    // Anything that is not a record type after unwrapping is rejected with a script exception.
    if (!recordAsValue.getType().isRecordType()) {
      throw new TalsatraScriptException("value must be of a Record type");
    }

    com.torneno.core.data.Record record = (com.torneno.core.data.Record) recordAsValue.getValue();

    // The validator inspects the raw record, and its boolean becomes the function's result.
    boolean hasInvalidExpressions = IntegrationExpressionValidator.hasInvalidExpressions(record);

    return Type.getBooleanValue(hasInvalidExpressions);
  }

}
