/*
 * A pipeline step that times the rest of the chain with wall-clock milliseconds and logs the
 * template id, the method name and the elapsed time at info level.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimingProxyStep<T> extends AbstractTemplateProxyStep<T> {

    public static final String TIMING_LOG_FORMAT = "Template %s method %s completed in %d ms";
    public static final Logger LOG = LoggerFactory.getLogger(TimingProxyStep.class);

    public TimingProxyStep(PipelineStep<T, ProxyPipelineContext, Object> next) {
            super(next);
        }

    @Override
    public Object execute(T template, ProxyPipelineContext p) {
        long startTime = System.currentTimeMillis();
        try {
            return next.execute(template, p);
        } finally {
            long endTime = System.currentTimeMillis();
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format(TIMING_LOG_FORMAT, p.getTemplateId(), p.getMethod().getName(), endTime - startTime));
            }
        }
    }
}
