/*
 * Builds one chain of steps from a list of step constructors and keeps its head, through which
 * subclasses run the pipeline.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AbstractPipeline<T, C, U> extends PipelineStep<T, C, U> {

    protected final PipelineStep<T, C, U> composedPipeline;

    public AbstractPipeline(List<PipelineStepConstructor<T, C, U>> stepConstructorList) {
        // Reversing the caller's list in place makes [A, B, C] reduce to A(B(C(null))), so the
        // first constructor gives the outermost step; an empty list makes get() throw.
        Collections.reverse(stepConstructorList);
        PipelineStepConstructor<T, C, U> reducedConstructor = stepConstructorList.stream()
            .sequential()
            .reduce((first, second) -> second.compose(first))
            .get();

        // Always instantiate pipeline with a `null` `PipelineStep<T>`, so the last step has no `next`.
        this.composedPipeline = reducedConstructor.apply(null);
    }

    public AbstractPipeline(PipelineStepConstructor<T, C, U>... constructors) {
        this(Arrays.asList(constructors));
    }
}
