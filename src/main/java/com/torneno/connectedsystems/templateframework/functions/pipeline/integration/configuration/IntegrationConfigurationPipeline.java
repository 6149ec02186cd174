/*
 * Specializes the integration pipeline for configuration requests that return a PipelineResult,
 * and adds an overload that runs the steps given only a context.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipeline;

import java.util.List;

public class IntegrationConfigurationPipeline extends AbstractIntegrationPipeline<PipelineResult> {

    public IntegrationConfigurationPipeline(
            List<PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, PipelineResult>> psTopDown) {
        super(psTopDown);
    }

    @Override
    public PipelineResult execute(IntegrationTemplate integrationTemplate, IntegrationPipelineContext integrationPipelineContext) {
        return super.execute(integrationTemplate, integrationPipelineContext);
    }

    /**
     * Passes a null template; when SetupPipelineContextStep is in the chain, it replaces that null
     * with an instance created from the context's template id.
     */
    public PipelineResult execute( IntegrationPipelineContext integrationPipelineContext) {
        return execute(null, integrationPipelineContext);
    }
}
