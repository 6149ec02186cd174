/*
 * Exposes read integrations as an internal script function. It checks for six arguments and maps
 * them into value arguments through the helper shared with the write reaction. It wraps those in a
 * pipeline context that carries the script context and read-integration metrics. The injected
 * pipeline step then produces the result value.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionValueArguments;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.MetricsContext;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

/**
 * Function that runs a read integration through the function pipeline.
 * Expects exactly six arguments.
 */
public class ConnectedSystemServiceInvokerFunction extends PublicFunction {

  private static final long serialVersionUID = 1L;

  private static final String FN_NAME = "connectedsystems_serviceInvoker_talsatra_internal";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Transient, so the pipeline step is not part of the function's serialized form.
   */
  private final transient TalsatraFunctionPipelineStep<Value> talsatraFunctionPipeline;

  public ConnectedSystemServiceInvokerFunction(TalsatraFunctionPipelineStep<Value> talsatraFunctionPipeline) {
    this.talsatraFunctionPipeline = talsatraFunctionPipeline;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    // Enforces a count of exactly six, as both the minimum and the maximum, through the
    // backwards-compatible parameter check.
    ParameterCountException.checkBackwardsCompatible(value, 6, 6);

    // The positional arguments are mapped into named fields by the helper that the write reaction
    // function also uses, so both paths read arguments at the same positions.
    TalsatraFunctionValueArguments valueArguments = AbstractInvokerDelegate.initializeValueArguments(value);
    final TalsatraFunctionPipelineContext talsatraFunctionPipelineContext = new TalsatraFunctionPipelineContext(
            valueArguments);
    // The method name labels this call in metrics as a read-integration execution.
    MetricsContext metricsContext = MetricsContext.forIntegration().setMethodName("ExecuteReadIntegration");
    // Unlike the write reaction, this path attaches the script context;
    // ConnectedSystemReadInvokerDelegate reads its session and locale from there.
    talsatraFunctionPipelineContext.setTalsatraScriptContext(scriptContext).setMetricsContext(metricsContext);
    // The pipeline's returned Value is passed straight back to the expression engine.
    return this.talsatraFunctionPipeline.execute(talsatraFunctionPipelineContext);
  }
}
