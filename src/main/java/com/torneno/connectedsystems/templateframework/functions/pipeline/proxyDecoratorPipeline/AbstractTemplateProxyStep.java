/*
 * Serves as the base for steps in the proxy pipeline; by default execute just forwards the
 * template and context to the next step, so subclasses override it to act around that call.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;

public abstract class AbstractTemplateProxyStep<T> extends PipelineStep<T, ProxyPipelineContext, Object> {


    public AbstractTemplateProxyStep(PipelineStep<T, ProxyPipelineContext, Object> next) {
        super(next);
    }

    @Override
    public Object execute(T template, ProxyPipelineContext context) {
        return next.execute(template, context);
    }
}
