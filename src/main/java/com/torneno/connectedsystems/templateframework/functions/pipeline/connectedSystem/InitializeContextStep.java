package com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.connectedsystems.templateframework.functions.ExecutionContextFactory;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionValueArguments;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * {@link TalsatraFunctionPipelineStep} used to pack common information used by downstream steps.
 * This step is responsible for making sure all value arguments for the pipeline context is
 * available for downstream steps.
 */
public class InitializeContextStep implements TalsatraFunctionPipelineStep<Value> {

  private final TalsatraFunctionPipelineStep<Value> next;
  private final ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;
  private final ExecutionContextFactory executionContextFactory;
  private final Convert convert;

  public InitializeContextStep(
      TalsatraFunctionPipelineStep<Value> next,
      ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
      ExecutionContextFactory executionContextFactory,
      Convert convert) {
    this.next = next;
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
    this.executionContextFactory = executionContextFactory;
    this.convert = convert;
  }

  @Override
  public Value execute(TalsatraFunctionPipelineContext pipelineContext) throws ScriptException {

    TalsatraFunctionValueArguments valueArguments = pipelineContext.getValueArguments();
    TalsatraScriptContext talsatraScriptContext = pipelineContext.getTalsatraScriptContext();

    // set template id and look up the connected system descriptor
    TemplateId templateId = valueArguments.getTemplateId();
    // The template id is set before the lookup, so it is already in the context if the lookup
    // fails below.
    pipelineContext.setTemplateId(templateId);
    ConnectedSystemDescriptor connectedSystemDescriptor = connectedSystemTemplateRegistry.getConnectedSystemDescriptor(templateId);

    // if the connected system descriptor is null, it means that the service is not registered in the registry
    // and we will throw an error using ScriptException.
    if (connectedSystemDescriptor == null) {
      throw new ScriptException("Service " + templateId + " not found");
    }
    // The descriptor is stored only after the null check, so later steps never see a null
    // connected system descriptor.
    pipelineContext.setConnectedSystemDescriptor(connectedSystemDescriptor);

    // This stays null when no descriptor argument is given. Later steps that read the
    // configuration descriptor get null in that case.
    ConfigurationDescriptor configurationDescriptor = null;
    if (valueArguments.getConfigurationDescriptor() != null) {
      Value configurationDescriptorAsValue = valueArguments.getConfigurationDescriptor();
      // This is the reverse of ConfigurationDescriptorToValueConverter: it turns the UI-form Value
      // into the Java form that the templates use.
      configurationDescriptor = this.convert.fromUIForm()
              .toJavaConfigurationForm()
              .convertConfigurationDescriptor(configurationDescriptorAsValue);
    }

    // resolve property path and execution context
    PropertyPath path = valueArguments.getPropertyPath(talsatraScriptContext);
    // The execution context is built from the caller's session and the template's string id.
    ExecutionContext executionContext = executionContextFactory.getExecutionContextForConnectedSystem(
        talsatraScriptContext.getSession(),
        templateId.getStringId(),
        false);
    // set configuration descriptor, property path and execution context
    pipelineContext.setConfigurationDescriptor(configurationDescriptor)
        .setPropertyPath(path)
        .setExecutionContext(executionContext);
    // The next step runs only after the template id, descriptors, path and execution context are
    // all set. Any step placed after this one can rely on them, apart from the possibly null
    // configuration descriptor.
    return next.execute(pipelineContext);
  }
}
