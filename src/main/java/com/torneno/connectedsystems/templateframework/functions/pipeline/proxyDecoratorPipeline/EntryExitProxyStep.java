package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step in the {@link ProxyPipeline} that logs the template kind, template id and method name on entry and exit
 * of a method on the proxied template
 */
public class EntryExitProxyStep<T> extends AbstractTemplateProxyStep<T> {

    final static Logger LOG = LoggerFactory.getLogger(EntryExitProxyStep.class);
    private final static String ENTER_LOG_MESSAGE = "Entering %s %s %s";
    private final static String EXIT_LOG_MESSAGE = "Exiting %s %s %s";

    public EntryExitProxyStep(PipelineStep<T, ProxyPipelineContext, Object> next) {
        super(next);
    }

    @Override
    public Object execute(T template, ProxyPipelineContext context) {
        /*
         * Returns should be avoided in finally blocks. Only return from the try block directly!
         */
        try {
            logMessage(context, template, ENTER_LOG_MESSAGE);
            return next.execute(template, context);
        } finally {
            // Exit is logged even when the next step throws, so every entry line has a matching
            // exit line.
            logMessage(context, template, EXIT_LOG_MESSAGE);
        }
    }

    /**
     * Formatting is skipped entirely unless INFO is enabled. ConnectedSystemTemplate instances
     * show as "CST", and anything else shows as "IT".
     */
    private void logMessage(ProxyPipelineContext context, Object template, String logMessageFormat) {
        if (LOG.isInfoEnabled()) {
            String condensedTemplateClassName = template instanceof ConnectedSystemTemplate ? "CST" : "IT";
            String logMessage = String.format(logMessageFormat, condensedTemplateClassName, context.getTemplateId(), context.getMethod().getName());
            LOG.info(logMessage);
        }
    }
}
