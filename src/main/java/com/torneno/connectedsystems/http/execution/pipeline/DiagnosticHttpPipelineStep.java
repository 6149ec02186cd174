/*
 * Adds diagnostics to the HTTP result before passing it on to the next step. A missing script
 * context selects the write path, where the diagnostic builder produces the result that is passed
 * on. Otherwise diagnostics are built for a read from the script context, and the result continues
 * unchanged.
 */
package com.torneno.connectedsystems.http.execution.pipeline;

import com.torneno.connectedsystems.http.execution.DiagnosticBuilder;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

public class DiagnosticHttpPipelineStep extends AbstractHttpPipelineStep {

  public DiagnosticHttpPipelineStep(HttpPipeline next) {
    super(next);
  }

  @Override
  public Value<Dictionary> pipe(Value<Dictionary> result, PipelineContext pipelineContext) {
    Value<Dictionary> resultWithDiagnostics = applyDiagnostics(result, pipelineContext);

    return super.pipe(resultWithDiagnostics, pipelineContext);
  }

  private Value<Dictionary> applyDiagnostics(Value<Dictionary> result, PipelineContext pipelineContext) {
    DiagnosticBuilder diagnosticBuilder = pipelineContext.getDiagnosticBuilder();
    // The script context alone picks the branch, so callers signal a write by building the context
    // with a null script context.
    if (pipelineContext.getScriptContext() == null) {
      return diagnosticBuilder.buildForWrite(result);
    } else {
      diagnosticBuilder.buildForRead(pipelineContext.getScriptContext());

      return result;
    }
  }

}
