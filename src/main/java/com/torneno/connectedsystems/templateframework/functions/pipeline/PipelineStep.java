package com.torneno.connectedsystems.templateframework.functions.pipeline;

/**
 * `PipelineStep` is an ultra-basic base class for each step of the pipelined architecture
 * in this library.
 * <p>
 * A particular `PipelineStep` object optionally contains a reference to a `next` PipelineStep object.
 * The final `PipelineStep` *must not* have a `next` reference (as no further pipeline steps exist).
 *
 */
public abstract class PipelineStep<T, C, U> {
    /**
     * Null on the last step. Pipelines pass null to the innermost constructor, and the no-argument
     * constructor also leaves it null.
     */
    protected PipelineStep<T, C, U> next;

    protected PipelineStep() {
    }

    public PipelineStep(PipelineStep<T, C, U> next) {
        this.next = next;
    }

    /**
     * Concrete implementations of each `PipelineStep` implement `execute()` to execute
     * whatever bit of business logic they require.
     * <p>
     * Any step that has a `next` step *must* call `this.next.execute()`. This
     * proceeds the execution on through the pipeline, similar to middleware.
     */
    abstract public U execute(T resource, C context);

}
