/*
 * Post-processes successful responses after the downstream steps run. The result is walked by a
 * DefaultMapper with a visitor built on the injected binding deserializer, and the transformed map
 * replaces the original result. Error responses are returned unchanged.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.transformations.visitor.TransformRpaValueVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.DefaultMapper;
import com.torneno.rpa.conversion.bindings.RpaBindingDeserializer;

import java.util.Map;

public class RpaValueTransformationStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {

    /**
     * Passed to a new TransformRpaValueVisitor on every successful execution.
     */
    private final RpaBindingDeserializer bindingsDeserializer;

    public static PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> getConstructor(RpaBindingDeserializer bindingsDeserializer) {
        return next -> new RpaValueTransformationStep(next, bindingsDeserializer);
    }

    public RpaValueTransformationStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> next, RpaBindingDeserializer bindingsDeserializer) {
        super(next);
        this.bindingsDeserializer = bindingsDeserializer;
    }

    @Override
    public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {
        // Downstream steps run first, so the transformation sees the final result.
        IntegrationResponse.Builder responseBuilder = super.execute(template, context);
        if (responseBuilder.isSuccess()) {
            DefaultMapper<Object> mapper = new DefaultMapper<>();
            // A fresh mapper and visitor per call, so no transformation state carries over between
            // executions; the cast assumes the mapper returns a map.
            Map<String, Object> transformedResult = (Map<String, Object>) mapper.transform(responseBuilder.getResult(), new TransformRpaValueVisitor(bindingsDeserializer));
            responseBuilder.toSuccess(transformedResult);
        }
        return responseBuilder;
    }
}
