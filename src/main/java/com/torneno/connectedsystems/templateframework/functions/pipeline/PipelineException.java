package com.torneno.connectedsystems.templateframework.functions.pipeline;

/**
 * A convenience class to wrap exceptions thrown in a pipeline.
 *
 */
public class PipelineException extends RuntimeException {

    /**
     * Unchecked, so steps can pass checked causes through execute().
     */
    public PipelineException(Throwable t) {
        super(t);
    }

}
