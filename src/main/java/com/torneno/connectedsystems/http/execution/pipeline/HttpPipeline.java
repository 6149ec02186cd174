/*
 * A single stage that receives an HTTP result and the shared context and returns a result.
 */
package com.torneno.connectedsystems.http.execution.pipeline;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public interface HttpPipeline {
  Value<Dictionary> pipe(Value<Dictionary> result, PipelineContext pipelineContext);
}
