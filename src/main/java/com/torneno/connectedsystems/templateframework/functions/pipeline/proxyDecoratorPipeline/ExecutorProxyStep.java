package com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline;

import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A step in the {@link ProxyPipeline} executes the next step of the pipeline on a threadpool
 */
public class ExecutorProxyStep<T> extends AbstractTemplateProxyStep<T> {

    private ExecutorService pool;
    private int timeoutSeconds;

    public ExecutorProxyStep(PipelineStep<T, ProxyPipelineContext, Object> next, ExecutorService pool, int timeoutSeconds) {
        super(next);
        this.pool = pool;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public Object execute(T template, ProxyPipelineContext context) {
        // The next step runs on a pool thread while the calling thread blocks for up to
        // timeoutSeconds.
        Future<Object> result = pool.submit(() -> next.execute(template, context));

        try {
            return result.get(timeoutSeconds, TimeUnit.SECONDS);

        } catch (TimeoutException e) {
            // On timeout the task is cancelled with interruption, and the TimeoutException is
            // wrapped in a PipelineException.
            result.cancel(true);
            throw new PipelineException(e);

        } catch (ExecutionException e) {
            // Rethrows the task's own failure. Unchecked failures are rethrown as they are; any
            // other cause is wrapped in a PipelineException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new PipelineException(e);

        } catch (InterruptedException e) {
            /*
             * This will only be reached if interrupted while waiting on the result from the future. The output of the
             * method will be ignored as the operation was interrupted. Throwing a PipelineException here since the method
             * can only throw pipeline exceptions.
             */
            result.cancel(true);
            Thread.currentThread().interrupt();
            throw new PipelineException(e);
        }
    }
}
