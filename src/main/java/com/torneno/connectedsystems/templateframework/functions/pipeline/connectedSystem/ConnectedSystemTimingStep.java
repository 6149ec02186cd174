/*
 * Wraps another pipeline step and records its running time, in milliseconds, as the plugin time on
 * the context's metrics.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem;

import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.core.expr.exceptions.ScriptException;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

public class ConnectedSystemTimingStep<T> implements TalsatraFunctionPipelineStep<T> {

  private TalsatraFunctionPipelineStep<T> next;

  public ConnectedSystemTimingStep(TalsatraFunctionPipelineStep<T> next) {
    this.next = next;
  }
  @Override
  public T execute(TalsatraFunctionPipelineContext context) throws ScriptException {
    Stopwatch stopwatch = Stopwatch.createStarted();
    // Because the time is recorded in the finally block, a call that throws is timed as well, and
    // the exception still propagates to the caller.
    try {
      return next.execute(context);
    } finally {
      long elapsed = stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
      context.getMetricsContext().setPluginTime(elapsed);
    }
  }
}
