/*
 * Expression function, registered under FN_ID, that loads a connected system's configuration
 * descriptor by running the connected-system configuration pipeline. eval maps the positional
 * arguments (template id, optional descriptor, optional change path) onto pipeline arguments. It
 * passes the caller's own script context to the pipeline together with a "ConnectedSystemLoad"
 * metrics label, and returns whatever Value the pipeline produces.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.templateframework.functions.pipeline.ConnectedSystemConfigurationPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionValueArguments;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.MetricsContext;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

public class GetConnectedSystemConfigurationDescriptorFunction extends PublicFunction {
  private static final long serialVersionUID = 1L;
  /**
   * Keyword order must match the index constants below, since named arguments are bound by these
   * positions.
   */
  private static final String[] keywords = new String[] {"templateId", "configDescriptor", "changePath"};

  private static final String FN_NAME = "connectedsystems_getConnectedSystemConfigurationDescriptor";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final int TEMPLATE_ID_INDEX = 0;
  private static final int CONFIG_DESCRIPTOR_INDEX = 1;
  private static final int PROPERTY_PATH_INDEX = 2;

  /**
   * Transient, so it is skipped by Java serialization even though the function itself is
   * Serializable.
   */
  private final transient ConnectedSystemConfigurationPipeline talsatraFunctionPipeline;

  public GetConnectedSystemConfigurationDescriptorFunction(ConnectedSystemConfigurationPipeline talsatraFunctionPipeline) {
    this.talsatraFunctionPipeline = talsatraFunctionPipeline;
    // Registers the keyword names so callers can pass arguments by name as well as by position.
    setKeywords(keywords);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
    // The bounds 1 and 3 match one required argument (template id) and the two optional ones read
    // below.
    check(value, 1, 3);

    TalsatraFunctionValueArguments valueArguments =
            new TalsatraFunctionValueArguments().setTemplateId(value[TEMPLATE_ID_INDEX]);

    // Optional arguments are set only when present; with a single argument the descriptor and path
    // stay unset in the pipeline arguments.
    if (CONFIG_DESCRIPTOR_INDEX < value.length) {
      valueArguments.setConfigurationDescriptor(value[CONFIG_DESCRIPTOR_INDEX]);
    }

    if (PROPERTY_PATH_INDEX < value.length) {
      valueArguments.setPropertyPath(value[PROPERTY_PATH_INDEX]);
    }

    // Unlike the import path, this reuses the caller's script context, so evaluation inside the
    // pipeline sees the calling expression's environment.
    TalsatraFunctionPipelineContext talsatraFunctionPipelineContext =
            new TalsatraFunctionPipelineContext(valueArguments)
                    .setTalsatraScriptContext(context)
                    .setMetricsContext(MetricsContext.forConnectedSystem().setMethodName("ConnectedSystemLoad"));

    return talsatraFunctionPipeline.execute(talsatraFunctionPipelineContext);
  }

}
