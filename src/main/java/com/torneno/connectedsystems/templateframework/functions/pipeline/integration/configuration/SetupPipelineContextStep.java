/*
 * Prepares the shared context before the rest of the configuration chain runs, then passes control
 * on. It resolves the integration template descriptor from the context's template id, the
 * connected system descriptor from that template's connected system template id, and the stored
 * connected system by UUID. It then stores these values, along with the connected system
 * configuration in Java form, on the context. Later steps, and the context's own isOauth and
 * getOAuthConfigData, rely on these values being set. getConstructor lets a pipeline build this
 * step with its services around any next step.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.connectedsystems.templateframework.transformations.Convert;

import java.util.Optional;

public class SetupPipelineContextStep extends AbstractIntegrationPipelineStep<PipelineResult> {
  private final ConnectedSystemService connectedSystemService;
  private final ConnectedSystemTemplateRegistry registry;
  private final Convert convert;

  public SetupPipelineContextStep(
          PipelineStep<IntegrationTemplate, IntegrationPipelineContext, PipelineResult> next,
          ConnectedSystemService connectedSystemService, ConnectedSystemTemplateRegistry registry, Convert convert) {
    super(next);
    this.registry = registry;
    this.connectedSystemService = connectedSystemService;
    this.convert = convert;
  }

  @Override
  public PipelineResult execute(IntegrationTemplate integrationTemplate, IntegrationPipelineContext integrationPipelineContext) {
    // The cast requires a ConfigurationPipelineContextImpl, because setConnectedSystemDescriptor
    // and setConnectedSystemData are called on that class.
    ConfigurationPipelineContextImpl pipelineContextConfiguration = (ConfigurationPipelineContextImpl) integrationPipelineContext;
    TemplateId templateId = pipelineContextConfiguration.getTemplateId();
    IntegrationTemplateDescriptor integrationTemplateDescriptor = registry.getIntegrationTemplateDescriptor(templateId);
    ConnectedSystemDescriptor connectedSystemDescriptor = registry.getConnectedSystemDescriptor(integrationTemplateDescriptor.getConnectedSystemTemplateId());
    Optional<ConnectedSystemData> connectedSystemDataOptional = connectedSystemService.getConnectedSystemByUuid(pipelineContextConfiguration.getConnectedSystemUuid());
    // A UUID with no stored connected system leaves the data null instead of failing, and the
    // connected system config descriptor then also becomes null.
    ConnectedSystemData connectedSystemData = connectedSystemDataOptional.orElse(null);

    pipelineContextConfiguration.setConnectedSystemDescriptor(connectedSystemDescriptor);
    pipelineContextConfiguration.setConnectedSystemData(connectedSystemData);
    // The config descriptor is set on the context before the chain continues, so the steps that
    // follow see the full set of connected system values.
    ConfigurationDescriptor configurationDescriptor = generateConfigurationDescriptor(connectedSystemData);
    pipelineContextConfiguration.setConnectedSystemConfigDescriptor(configurationDescriptor);
    // A null template, such as the one sent by IntegrationConfigurationPipeline.execute(context),
    // is replaced by a new instance from the template descriptor; a template that was supplied is
    // kept.
    if (integrationTemplate == null) {
      integrationTemplate = integrationTemplateDescriptor.createInstance();
    }
    return super.execute(integrationTemplate, integrationPipelineContext);
  }

  private ConfigurationDescriptor generateConfigurationDescriptor(ConnectedSystemData connectedSystemData) {
    // Converts the stored descriptor to Java configuration form, and returns null when there is no
    // connected system data.
    return connectedSystemData == null ? null :
            convert
                    .fromStoredForm().toJavaConfigurationForm()
                    .convertConfigurationDescriptor(connectedSystemData.getConfigurationDescriptor());
  }

  public static PipelineStepConstructor<IntegrationTemplate,
          IntegrationPipelineContext, PipelineResult> getConstructor(ConnectedSystemService connectedSystemService,
                                                                     ConnectedSystemTemplateRegistry registry,
                                                                     Convert convert) {
    return next -> new SetupPipelineContextStep(next, connectedSystemService, registry, convert);
  }

}
