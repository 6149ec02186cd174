package com.torneno.connectedsystems.templateframework.functions.pipeline;

import java.util.Objects;
import java.util.function.Function;

/**
 * `PipelineStepConstructor` provides a nice way for us to compose PipelineStep
 * objects together without explicitly instantiating the objects in an AbstractPipeline
 * object.
 * <p>
 * For example, a pipeline step can be defined by writing `(next) -> new SomePipelineStep(next)`,
 * where `next` has the type `PipelineStep`.
 */
public interface PipelineStepConstructor<T, C, U> extends Function<PipelineStep<T, C, U>, PipelineStep<T, C, U>> {

    @Override
    PipelineStep<T, C, U> apply(PipelineStep<T, C, U> pipelineStep);

    /**
     * Builds before's step first and passes it as next to this one, so this step runs ahead of
     * before's step.
     */
    default PipelineStepConstructor<T, C, U> compose(PipelineStepConstructor<T, C, U> before) {
        // Fails when compose is called rather than at the later apply.
        Objects.requireNonNull(before);
        return (PipelineStep<T, C, U> pipelineStep) -> apply(before.apply(pipelineStep));
    }

}
