/*
 * Tests the connection of a connected system as an internal script function. It takes exactly two
 * arguments, a template id and a configuration descriptor. These are placed in value arguments
 * directly, not through the six-argument helper. They travel with the script context and
 * connected-system metrics into the injected pipeline step, whose result is returned.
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
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

/**
 * Function that tests the connection of a connected system.
 */
public class ConnectedSystemTestConnectionFunction extends PublicFunction {

  private static final long serialVersionUID = 1L;

  private static final String FN_NAME = "connectedsystems_testConnection_talsatra_internal";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Position 0 carries the template id and position 1 the configuration descriptor.
   */
  private static final int TEMPLATE_ID_INDEX = 0;
  private static final Integer CONFIG_DESCRIPTOR_INDEX = 1;

  private final transient TalsatraFunctionPipelineStep<Value> talsatraFunctionPipeline;

  public ConnectedSystemTestConnectionFunction(TalsatraFunctionPipelineStep<Value> talsatraFunctionPipeline) {
    this.talsatraFunctionPipeline = talsatraFunctionPipeline;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
    // Exactly two arguments are required.
    check(value, 2, 2);

    // Only the template id and the descriptor are set; any other argument fields stay unset for
    // this pipeline.
    TalsatraFunctionValueArguments valueArguments = new TalsatraFunctionValueArguments();
    valueArguments.setTemplateId(value[TEMPLATE_ID_INDEX]);
    valueArguments.setConfigurationDescriptor(value[CONFIG_DESCRIPTOR_INDEX]);

    // The metrics context is built with forConnectedSystem rather than forIntegration and labelled
    // TestConnection.
    return this.talsatraFunctionPipeline.execute(new TalsatraFunctionPipelineContext(valueArguments)
            .setTalsatraScriptContext(scriptContext)
            .setMetricsContext(MetricsContext.forConnectedSystem().setMethodName("TestConnection")));
  }

}
