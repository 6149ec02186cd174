package com.torneno.connectedsystems.http.execution.pipeline;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

/**
 * Base for chained steps. A subclass transforms the result, then calls super.pipe to forward it; a
 * null next ends the chain.
 */
public abstract class AbstractHttpPipelineStep implements HttpPipeline {
  final HttpPipeline next;

  public AbstractHttpPipelineStep(HttpPipeline next) {
    this.next = next;
  }

  @Override
  public Value<Dictionary> pipe(Value<Dictionary> result, PipelineContext pipelineContext) {
    // hands the result on to the next step in the chain; the last step returns it as is
    if (next != null) {
      return next.pipe(result, pipelineContext);
    }
    return result;
  }
}
