/*
 * Checks the configuration produced by the downstream steps before it is handed back. execute
 * first runs the rest of the chain. Then, unless the connected system is legacy, it passes every
 * local type in the returned descriptor's type map to validate. validate throws
 * IllegalStateException at the first property that breaks a rule. When nothing throws, the
 * downstream PipelineResult is returned unchanged.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;

import java.util.List;
import java.util.Map;

/**
 * This class validates the local types of the configuration returned by the next step. This
 * step does not apply to legacy Integration Templates.
 *
 */
public class ValidateConfigurationStep extends AbstractIntegrationPipelineStep<PipelineResult> {


  public ValidateConfigurationStep(
      PipelineStep<IntegrationTemplate, IntegrationPipelineContext, PipelineResult> next) {
    super(next);
  }

  @Override
  public PipelineResult execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    // Validation runs after super.execute because it checks the descriptor the downstream steps
    // return, not the one held in the context.
    PipelineResult pipelineResult = super.execute(template, context);
    ConfigurationDescriptor updatedConfigDescriptor = pipelineResult.getConfigurationDescriptor();
    boolean isLegacy = context.getConnectedSystemDescriptor().isLegacy();
    if (!isLegacy) {
      Map<String, LocalTypeDescriptor> types = updatedConfigDescriptor.getTypes();
      // Map keys are ignored. An empty type map means nothing is checked and the result passes
      // straight through.
      for (Map.Entry<String, LocalTypeDescriptor> entry : types.entrySet()) {
        LocalTypeDescriptor localTypeDescriptor = entry.getValue();
        validate(localTypeDescriptor);
      }
    }
    return pipelineResult;
  }

  /**
   * Local Type properties must not be Import Customizable or Encrypted. Additionally, Local Type fields must be
   * expressionable.
   * @param localTypeDescriptor LocalTypeDescriptor that is being validated
   * @throws IllegalStateException if the validation checks fails
   */
  private void validate(LocalTypeDescriptor localTypeDescriptor) {
    List<PropertyDescriptor> properties = localTypeDescriptor.getProperties();
    // The checks are applied in order and the first match wins. For example, a property that is
    // both import customizable and encrypted reports the import customizable message. The
    // expressionable rule applies only to LocalTypePropertyDescriptor instances, so other property
    // kinds may be non-expressionable.
    for (PropertyDescriptor propertyDescriptor : properties) {
      if (propertyDescriptor.isImportCustomizable()) {
        throw new IllegalStateException("Fields in Integration Templates must not be import customizable. "
            + "Contact the developer of this template to resolve this issue.");
      } else if (propertyDescriptor instanceof EncryptedTextPropertyDescriptor) {
        throw new IllegalStateException("Fields in Integration Templates must not be encrypted. "
            + "Contact the developer of this template to resolve this issue.");
      } else if (propertyDescriptor instanceof LocalTypePropertyDescriptor && !propertyDescriptor.isExpressionable()) {
        throw new IllegalStateException("Local Type Fields in Integration Templates must be expressionable. "
            + "Contact the developer of this template to resolve this issue");
      }
    }
  }
}
