/*
 * Turns a connected-system configuration descriptor into the SDK's Java ConfigurationDescriptor by
 * running it through the connected-system configuration pipeline. execute first calls
 * executePipeline, then converts the pipeline's UI-form result to Java configuration form.
 * executePipeline converts the input from stored form to UI form unless the skip feature toggle is
 * on. It then wraps the template id and descriptor as pipeline arguments and runs the pipeline
 * with a freshly built top-level script context and an "ImportValidation" metrics label.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.functions.pipeline.ConnectedSystemConfigurationPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionValueArguments;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.MetricsContext;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GetConnectedSystemConfigurationDescriptor {

  /**
   * Marked transient, so this reference is not part of any serialized form of this object.
   */
  private final transient ConnectedSystemConfigurationPipeline talsatraFunctionPipeline;
  private final ConnectedSystemFeatureToggles connectedSystemFeatureToggles;

  private final Convert convert;

  public GetConnectedSystemConfigurationDescriptor(
      ConnectedSystemConfigurationPipeline appFnPipeline,
      ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
      Convert convert) {
    this.talsatraFunctionPipeline = appFnPipeline;
    this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
    this.convert = convert;
  }

  public ConfigurationDescriptor execute(String templateId, Value configurationDescriptor)
      throws ScriptException {
    // The pipeline works on and returns UI form, so it must run before the UI-to-Java conversion
    // below.
    Value configurationDescriptorInUiForm = executePipeline(templateId, configurationDescriptor);

    return convert
        .fromUIForm()
        .toJavaConfigurationForm()
        .convertConfigurationDescriptor(configurationDescriptorInUiForm);
  }

  private Value executePipeline(String templateId, Value configurationDescriptor)
      throws ScriptException {
    Value configurationDescriptorInUiForm;

    // With the toggle on, the caller's descriptor is treated as already in UI form and passed
    // through unconverted; with it off, it is read as stored form and converted.
    if (connectedSystemFeatureToggles.isSkipStoredFormTransformationEnabled()) {
      configurationDescriptorInUiForm = configurationDescriptor;
    } else {
      configurationDescriptorInUiForm =
          convert
              .fromStoredForm()
              .toUIForm()
              .convertConfigurationDescriptor(configurationDescriptor);
    }

    // Pipeline arguments hold expression Values, so the plain template id string is wrapped as a
    // STRING Value.
    TalsatraFunctionValueArguments valueArguments =
        new TalsatraFunctionValueArguments()
            .setTemplateId(Type.STRING.valueOf(templateId))
            .setConfigurationDescriptor(configurationDescriptorInUiForm);

    // No script context reaches this method from a caller, so a new top-level one is built here
    // for the pipeline to evaluate in.
    TalsatraFunctionPipelineContext talsatraFunctionPipelineContext =
        new TalsatraFunctionPipelineContext(valueArguments)
            .setTalsatraScriptContext(TalsatraScriptContextBuilder.init().buildTop())
            .setMetricsContext(MetricsContext.forConnectedSystem()
            .setMethodName("ImportValidation"));

    return talsatraFunctionPipeline.execute(talsatraFunctionPipelineContext);
  }
}
