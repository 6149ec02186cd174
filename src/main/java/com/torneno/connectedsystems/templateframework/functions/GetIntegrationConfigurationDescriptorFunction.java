/*
 * Expression function, registered under FN_ID, that loads an integration's configuration
 * descriptor through an injected pipeline step. eval first unwraps every argument out of any
 * variant wrapper, then copies the template id and whichever optional arguments are present into
 * pipeline arguments. It runs the step with the caller's script context and an "IntegrationLoad"
 * metrics label for an integration, and returns the step's result Value unchanged.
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
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

public class GetIntegrationConfigurationDescriptorFunction extends PublicFunction {

  private static final long serialVersionUID = 1L;
  /**
   * Keyword order mirrors the four index constants, so each named argument lands on the matching
   * position.
   */
  private static final String[] keywords = new String[] {"templateId", "configDescriptor", "connectedSystemUuid", "changePath"};
  private static final Integer TEMPLATE_ID_INDEX = 0;
  private static final Integer INTEGRATION_CONFIG_DESCRIPTOR_INDEX = 1;
  /**
   * Public, unlike the other indexes, so other code can locate the connected system UUID within
   * this function's arguments.
   */
  public static final Integer CONNECTED_SYSTEM_ID_INDEX = 2;
  private static final Integer UPDATED_PROPERTY_INDEX = 3;

  private static final String FN_NAME = "connectedsystems_getIntegrationConfigurationDescriptor";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Typed as a single generic pipeline step rather than a concrete pipeline class, so any step
   * that yields a Value can be plugged in.
   */
  private final transient TalsatraFunctionPipelineStep<Value> pipeline;

  public GetIntegrationConfigurationDescriptorFunction(TalsatraFunctionPipelineStep<Value> pipeline) {
    this.pipeline = pipeline;
    setKeywords(keywords);
  }

  /**
   * Expected parameters to the eval function are (in order):
   * 1. {@literal Text}: Integration template id.
   * 2. {@literal Any Type}: Integration Configuration Descriptor.
   * 3. {@literal Text}: Connected System UUID.
   * 4. {@literal Any Type}: Currently Updated Property.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context)
      throws ScriptException {
    // Allows from one to four arguments; only the template id is mandatory.
    check(value, 1, 4);
    TalsatraFunctionValueArguments talsatraFunctionValueArguments = new TalsatraFunctionValueArguments();
    //devariant any values passed in.
    value = Arrays.stream(value).map(Devariant::devariant).toArray(Value[]::new);
    // Reads happen after the devariant pass, so each setter receives the unwrapped value rather
    // than a variant holder.
    talsatraFunctionValueArguments.setTemplateId(value[TEMPLATE_ID_INDEX]);
    // Each optional argument is set only when the call supplied that many; e.g. a two-argument
    // call sets the template id and descriptor but leaves UUID and property path unset.
    if (value.length > INTEGRATION_CONFIG_DESCRIPTOR_INDEX) {
      talsatraFunctionValueArguments.setConfigurationDescriptor(value[INTEGRATION_CONFIG_DESCRIPTOR_INDEX]);
    }
    if (value.length > CONNECTED_SYSTEM_ID_INDEX) {
      talsatraFunctionValueArguments.setConnectedSystemUuid(value[CONNECTED_SYSTEM_ID_INDEX]);
    }
    if (value.length > UPDATED_PROPERTY_INDEX) {
      talsatraFunctionValueArguments.setPropertyPath(value[UPDATED_PROPERTY_INDEX]);
    }
    // Uses the integration metrics scope, separating these loads from the connected-system ones
    // recorded elsewhere.
    MetricsContext metricsContext = MetricsContext.forIntegration().setMethodName("IntegrationLoad");
    TalsatraFunctionPipelineContext talsatraFunctionPipelineContext =
        new TalsatraFunctionPipelineContext(talsatraFunctionValueArguments)
            .setTalsatraScriptContext(context)
            .setMetricsContext(metricsContext);
    return pipeline.execute(talsatraFunctionPipelineContext);
  }

}
