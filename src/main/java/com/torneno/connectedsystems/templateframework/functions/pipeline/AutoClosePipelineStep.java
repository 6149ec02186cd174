/*
 * Runs the rest of the pipeline, then closes the resource if its runtime class implements
 * AutoCloseable, whether next.execute returned or threw. A failure in close() is only logged, so
 * it neither replaces the result nor hides an exception thrown by later steps.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline step that automatically calls `close` on the processed object after the rest of the
 * pipeline has run, if the object is AutoCloseable.
 */
public class AutoClosePipelineStep<T, C, U> extends PipelineStep<T, C, U> {

    static final Logger LOG = LoggerFactory.getLogger(AutoClosePipelineStep.class);

    public AutoClosePipelineStep(PipelineStep<T, C, U> next) {
        super(next);
    }

    @Override
    public U execute(T resource, C context) {
        Class<AutoCloseable> autoCloseableClass = AutoCloseable.class;
        // Read before the try, so a null resource throws NullPointerException before any later
        // step runs.
        Class<?> objectClass = resource.getClass();

        try {
            return next.execute(resource, context);
        } finally {
            if (autoCloseableClass.isAssignableFrom(objectClass)) {
                AutoCloseable autoCloseable = (AutoCloseable) resource;
                try {
                    autoCloseable.close();
                } catch (Exception ex) {
                    // Logs the simple class name with the exception and lets execute finish
                    // normally.
                    LOG.error(String.format("An exception occurred when calling close() on the %s instance",
                            objectClass.getSimpleName()), ex);
                }
            }
        }
    }
}
