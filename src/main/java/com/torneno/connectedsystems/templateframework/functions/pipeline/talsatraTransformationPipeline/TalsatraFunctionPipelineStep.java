/*
 * Contract for a pipeline step: produces a result of type T from the shared per-call context.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline;

import com.torneno.core.expr.exceptions.ScriptException;

public interface TalsatraFunctionPipelineStep<T> {

    T execute(TalsatraFunctionPipelineContext pipelineContext) throws ScriptException;
}
