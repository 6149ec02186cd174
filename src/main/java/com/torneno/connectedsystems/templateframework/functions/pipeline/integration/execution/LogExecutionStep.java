/*
 * Times the rest of the execution chain and, when diagnostics are enabled, records the timing in a
 * new CstfDiagnosticBuilder stored on the context. The response builder from downstream is
 * returned as is. createCstfDiagnosticBuilder seeds the diagnostic from the response's designer
 * diagnostic and the session, then adds the two timestamps.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.core.expr.portable.common.Session;

/**
 * Logs execution start and end time of TemplateExecution to CstfDiagnosticBuilder within context
 */
public class LogExecutionStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {

  public LogExecutionStep(PipelineStep next) {
    super(next);
  }

  @Override
  public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {

    // Wall-clock milliseconds are taken just around super.execute, so the span covers all the
    // downstream work, not only the template call.
    long startExecTime = System.currentTimeMillis();
    IntegrationResponse.Builder builder = super.execute(template, context);
    long endExecutionTime = System.currentTimeMillis();

    if (context.areDiagnosticsEnabled()) {
      // builder.build() is called only to read the designer diagnostic, and the builder itself is
      // what gets returned. Any diagnostic builder set earlier in the context is overwritten.
      CstfDiagnosticBuilder cstfDiagnosticBuilder = createCstfDiagnosticBuilder(builder.build(), startExecTime, endExecutionTime, context.getSession());
      context.setCstfDiagnosticBuilder(cstfDiagnosticBuilder);
    }

    return builder;
  }

  private CstfDiagnosticBuilder createCstfDiagnosticBuilder(IntegrationResponse integrationResponse, long startExecutionTime, long endExecutionTime, Session session) {
    CstfDiagnosticBuilder cstfDiagnosticBuilder =
        new CstfDiagnosticBuilder(integrationResponse.getIntegrationDesignerDiagnostic(), session);

    // The exception flag is set to false because this point is reached only when super.execute
    // returned normally. An exception from downstream skips diagnostics entirely.
    cstfDiagnosticBuilder.addExecutionStartTime(startExecutionTime)
        .addExecutionEndTime(endExecutionTime)
        .isOAuthException(false);

    return cstfDiagnosticBuilder;
  }

}
