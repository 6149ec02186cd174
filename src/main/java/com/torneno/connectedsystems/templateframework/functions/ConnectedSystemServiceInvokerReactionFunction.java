/*
 * Runs write integrations as a reaction, registered under a fixed key. The reaction validates six
 * arguments and maps them through the same helper as the read function. It builds a pipeline
 * context carrying write-integration metrics and executes the injected pipeline step. No script
 * context is attached, and script errors are converted into IllegalArgumentException.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionValueArguments;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.MetricsContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;

/**
 * Reaction function that runs a write integration through the function pipeline.
 */
public class ConnectedSystemServiceInvokerReactionFunction implements ReactionFunction {

  /**
   * The key that getKey returns, which identifies this reaction.
   */
  private static final String CSTF_WRITE_REACTION_KEY = "system.integration.serviceInvokerWrite";
  private final TalsatraFunctionPipelineStep<Value> talsatraFunctionPipeline;

  public ConnectedSystemServiceInvokerReactionFunction(TalsatraFunctionPipelineStep<Value> talsatraFunctionPipeline) {
    this.talsatraFunctionPipeline = talsatraFunctionPipeline;
  }

  @Override
  public String getKey() {
    return CSTF_WRITE_REACTION_KEY;
  }

  /**
   * Passes the write reaction arguments into the pipeline.
   * @param args The six arguments of the write reaction.
   * @return The result of the pipeline
   */
  @Override
  public Value activate(Value[] args) {
    // Exactly six arguments are required before any pipeline work starts.
    ParameterCountException.checkBackwardsCompatible(args, 6, 6);
    // The metrics context is built outside the try block; it labels this call as a
    // write-integration execution.
    MetricsContext metricsContext = MetricsContext.forIntegration().setMethodName("ExecuteWriteIntegration");
    try {
      // The same positional mapping as the read function, so argument order must match across
      // both.
      TalsatraFunctionValueArguments valueArguments = AbstractInvokerDelegate.initializeValueArguments(args);
      TalsatraFunctionPipelineContext pipelineContext = new TalsatraFunctionPipelineContext(valueArguments);
      // No script context is set here; ConnectedSystemWriteInvokerDelegate gets its locale and
      // time zone from ServiceContextProvider instead.
      pipelineContext.setMetricsContext(metricsContext);
      return this.talsatraFunctionPipeline.execute(pipelineContext);
    } catch (ScriptException e) {
      // A ScriptException from argument mapping or the pipeline surfaces as an
      // IllegalArgumentException carrying only its message.
      throw new IllegalArgumentException(e.getMessage());
    }
  }
}
