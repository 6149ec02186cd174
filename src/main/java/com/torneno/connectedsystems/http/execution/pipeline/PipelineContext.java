/*
 * Immutable holder for what the pipeline steps share during one execution: the optional output
 * executor, the service context, the script context and the diagnostic builder. All four are set
 * once in the constructor and never change. An empty executor makes the error override step skip
 * its work. A null script context makes the diagnostic step take its write path.
 */
package com.torneno.connectedsystems.http.execution.pipeline;

import com.torneno.connectedsystems.http.execution.DiagnosticBuilder;
import com.torneno.connectedsystems.http.functions.IntegrationOutputExecutor;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.services.ServiceContext;

import java.util.Optional;

public class PipelineContext {
  private final Optional<IntegrationOutputExecutor> integrationOutputExecutor;
  private final ServiceContext serviceContext;
  private final TalsatraScriptContext scriptContext;
  private final DiagnosticBuilder diagnosticBuilder;

  public PipelineContext(Optional<IntegrationOutputExecutor> integrationOutputExecutor,
      ServiceContext serviceContext,
      TalsatraScriptContext scriptContext,
      DiagnosticBuilder diagnosticBuilder) {
    this.integrationOutputExecutor = integrationOutputExecutor;
    this.serviceContext = serviceContext;
    this.scriptContext = scriptContext;
    this.diagnosticBuilder = diagnosticBuilder;
  }

  public Optional<IntegrationOutputExecutor> getIntegrationOutputExecutor() {
    return integrationOutputExecutor;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }

  public TalsatraScriptContext getScriptContext() {
    return scriptContext;
  }

  public DiagnosticBuilder getDiagnosticBuilder() {
    return diagnosticBuilder;
  }
}
