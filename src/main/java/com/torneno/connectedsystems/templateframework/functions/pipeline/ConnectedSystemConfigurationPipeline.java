/*
 * Composes plain functions over TalsatraFunctionPipelineStep into one chain, keeps its head, and
 * runs it on a TalsatraFunctionPipelineContext. The result is cast to Value.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline;

import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Pipeline for connected system configuration. Similar to the AbstractPipeline, but composed
 * from plain functions over TalsatraFunctionPipelineStep.
 *
 */
public class ConnectedSystemConfigurationPipeline {
    /**
     * Head of the chain; it is built once in the constructor and reused for every execute call.
     */
    private final TalsatraFunctionPipelineStep composedPipeline;

    public ConnectedSystemConfigurationPipeline(List<Function<TalsatraFunctionPipelineStep, TalsatraFunctionPipelineStep>> stepConstructorList) {
        // The list is reversed in place, so [A, B, C] reduces to A(B(C(null))) and the first
        // function builds the outermost step; an empty list makes get() throw
        // NoSuchElementException.
        Collections.reverse(stepConstructorList);
        Function<TalsatraFunctionPipelineStep, TalsatraFunctionPipelineStep> reducedConstructor = stepConstructorList.stream()
                .sequential()
                .reduce((first, second) -> second.compose(first))
                .get();

        // Always instantiate pipeline with a `null` step, so the last step has no `next`.
        this.composedPipeline = reducedConstructor.apply(null);
    }

    /**
     * Arrays.asList gives a fixed-size list, which reverse can still reorder because it only swaps
     * elements.
     */
    public ConnectedSystemConfigurationPipeline(Function<TalsatraFunctionPipelineStep, TalsatraFunctionPipelineStep>... constructors) {
        this(Arrays.asList(constructors));
    }

    /**
     * Runs the step chain from its head; a result that is not a Value throws ClassCastException
     * here.
     */
    public Value execute(TalsatraFunctionPipelineContext context) throws ScriptException {
        return (Value) composedPipeline.execute(context);
    }
}
