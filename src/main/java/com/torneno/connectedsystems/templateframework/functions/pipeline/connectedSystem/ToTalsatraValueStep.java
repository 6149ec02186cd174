/*
 * Adapts a step of any result type into one that yields a Value. execute runs the wrapped step,
 * then passes its result and the pipeline context to a converter.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem;

import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.function.BiFunction;
import java.util.function.Function;

public class ToTalsatraValueStep<T> implements TalsatraFunctionPipelineStep<Value> {

  private final TalsatraFunctionPipelineStep<T> next;
  private final BiFunction<T, TalsatraFunctionPipelineContext, Value> convertToValue;

  public ToTalsatraValueStep(TalsatraFunctionPipelineStep<T> next, Function<T, Value> convertToValue) {
    // The Function is wrapped in a BiFunction that ignores the context, so both constructors store
    // the same kind of converter.
    this(next, (result, context) -> convertToValue.apply(result));
  }

  public ToTalsatraValueStep(
      TalsatraFunctionPipelineStep<T> next,
      BiFunction<T, TalsatraFunctionPipelineContext, Value> convertToValue) {
    this.next = next;
    this.convertToValue = convertToValue;
  }

  @Override
  public Value execute(TalsatraFunctionPipelineContext context) throws ScriptException {
    // The converter runs only if the wrapped step returns normally; an exception from that step
    // skips the conversion.
    T result = next.execute(context);
    return convertToValue.apply(result, context);
  }
}
