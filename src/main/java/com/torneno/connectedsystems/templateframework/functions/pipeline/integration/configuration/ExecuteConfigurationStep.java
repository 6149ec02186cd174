/*
 * Acts as the final configuration step. It asks the integration template for its configuration
 * descriptor, using the values prepared on the context, and wraps the answer in a PipelineResult
 * with no error. It does not call the next step, so the chain ends here.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;

public class ExecuteConfigurationStep extends AbstractIntegrationPipelineStep<PipelineResult> {

    public ExecuteConfigurationStep(
        PipelineStep next) {
        super(next);
    }

    @Override
    public PipelineResult execute(
            IntegrationTemplate integrationTemplate,
            IntegrationPipelineContext integrationPipelineContext) {
        // The cast requires a ConfigurationPipelineContextImpl, because the updated property path
        // is read through that class rather than through the IntegrationPipelineContext interface.
        ConfigurationPipelineContextImpl pipelineContextConfiguration = (ConfigurationPipelineContextImpl)integrationPipelineContext;
        ConfigurationDescriptor configDescriptor = integrationTemplate.getConfigurationDescriptor(
                integrationPipelineContext.getIntegrationConfigDescriptor(),
                integrationPipelineContext.getConnectedSystemConfigDescriptor(),
                pipelineContextConfiguration.getUpdatedProperty(),
                integrationPipelineContext.getExecutionContext());
        return new PipelineResult(configDescriptor);
    }
}
