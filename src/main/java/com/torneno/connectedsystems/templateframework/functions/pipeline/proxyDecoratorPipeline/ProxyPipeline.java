/*
 * Runs a template call through the chain of proxy steps that AbstractPipeline composes from the
 * given constructors. execute hands the template and context to that composed chain and returns
 * its result, and any exception from the steps propagates unchanged.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.torneno.connectedsystems.templateframework.functions.pipeline.AbstractPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;

import java.util.List;

public class ProxyPipeline<T> extends AbstractPipeline<T, ProxyPipelineContext, Object> {

    public ProxyPipeline(List<PipelineStepConstructor<T, ProxyPipelineContext, Object>> constructors) {
        super(constructors);
    }

    @Override
    public Object execute(T template, ProxyPipelineContext context) {
        Object result = composedPipeline.execute(template, context);
        return result;
    }
}
