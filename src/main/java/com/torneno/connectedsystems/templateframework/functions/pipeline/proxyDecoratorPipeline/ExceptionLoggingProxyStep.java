/*
 * Sits around the downstream proxy steps and handles any RuntimeException they throw. SDK
 * exceptions found anywhere in the cause chain are rethrown as they are. Otherwise a
 * PipelineException is unwrapped to its deepest cause for logging. For plugin templates, that
 * cause is wrapped in a TemplateInvocationException inside a new PipelineException. The step logs
 * a warning with the method name and template id, then rethrows. Checked throwables and Errors
 * pass through without being caught.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.talsatra.connectedsystems.templateframework.sdk.oauth.ExpiredTokenException;
import com.talsatra.connectedsystems.templateframework.sdk.services.exceptions.DocumentDownloadException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionLoggingProxyStep<T> extends AbstractTemplateProxyStep<T> {

    final static Logger LOG = LoggerFactory.getLogger(ExceptionLoggingProxyStep.class);
    private final static String EXCEPTION_LOG_MESSAGE = "An error occurred in %s for templateId %s";
    /**
     * The map lookup uses exact classes, so a subclass of a listed exception is not matched; the
     * list is checked in order.
     */
    private final static List<Class<? extends RuntimeException>> SDK_EXCEPTIONS = ImmutableList.of(DocumentDownloadException.class,
            ExpiredTokenException.class);

    public ExceptionLoggingProxyStep(PipelineStep<T, ProxyPipelineContext, Object> next) {
        super(next);
    }

    @Override
    public Object execute(T template, ProxyPipelineContext context) {
        try {
            return next.execute(template, context);
        } catch (RuntimeException e) {
            RuntimeException exception = e;
            // The list starts with the caught exception and follows its causes, so the last entry
            // is the deepest cause.
            List<Throwable> exceptionChain = ExceptionUtils.getThrowableList(exception);
            // Runs before any wrapping, so a matching SDK exception escapes in its original form,
            // even when it is nested inside other exceptions.
            throwIfContainsSdkException(exceptionChain);
            Throwable rootException = unwrapPipelineException(exception, exceptionChain);
            String templateId = context.getTemplateId();
            boolean isPluginTemplate = TemplateId.parse(templateId).isPlugin();

            // Non-plugin templates rethrow the caught exception unchanged; only the logged
            // throwable may differ from it.
            if (isPluginTemplate) {
                rootException = new TemplateInvocationException(rootException);
                exception = new PipelineException(rootException);
            }

            if (LOG.isWarnEnabled()) {
                String formattedMessage = String.format(EXCEPTION_LOG_MESSAGE, context.getMethod().getName(), context.getTemplateId());
                LOG.warn(formattedMessage, rootException);
            }
            throw exception;
        }
    }

    /**
     * Unwraps all {@link PipelineException}s that wrap the underlying root Exception
     *
     * @return root exception if {@link PipelineException}
     */
    private Throwable unwrapPipelineException(RuntimeException e, List<Throwable> exceptionChain) {
        // For example, PipelineException(PipelineException(IOException)) gives the chain [PE, PE,
        // IOException], so the IOException is logged. An exception that is not a PipelineException
        // is returned as it is, even when it has causes.
        return (e instanceof PipelineException) ? exceptionChain.get(exceptionChain.size() - 1) : e;
    }

    /*
     * Rethrows any sdk exception found in the exception chain so it isn't transformed into a PipelineException
     */
    private void throwIfContainsSdkException(List<Throwable> exceptionChain) {
        Map<Class<? extends Throwable>, Throwable> exceptionMap = exceptionChain.stream()
                .collect(Collectors.toMap(Throwable::getClass, Function.identity(), (first, second) -> first));
        for (Class sdkException : SDK_EXCEPTIONS) {
            Throwable foundException = exceptionMap.get(sdkException);
            if (foundException != null) {
                // The cast succeeds because every listed class extends RuntimeException and
                // matches exactly.
                throw (RuntimeException) foundException;
            }
        }
    }
}
