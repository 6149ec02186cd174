/*
 * Script function that performs an HTTP read for an integration by passing positional arguments to
 * the request executor pipeline with the calling script context. If an output expression is given
 * at index 4, an IntegrationOutputExecutor is built first. It receives the parent bindings (or an
 * empty dictionary) and the caller's eval path, and is passed along so the pipeline can apply it
 * to the result.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.converter.MetadataFactory;
import com.torneno.connectedsystems.http.converter.OutboundIntegrationMetadata;
import com.torneno.connectedsystems.http.execution.TalsatraHttpRequestExecutorPipeline;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.Objects;
import java.util.Optional;

/**
 * Executes an HTTP read request for an integration, optionally applying an output expression to the result
 */
public class HttpReadFunction extends PublicFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Positional argument layout; optional trailing arguments are detected by comparing the array
     * length against these indexes.
     */
    private static final Integer METADATA_INDEX = 0;
    private static final Integer SHARED_PARAMETER_DICTIONARY_INDEX = 1;
    private static final Integer PARAMETER_DICTIONARY_INDEX = 2;
    private static final Integer CONNECTED_SYSTEM_ID_INDEX = 3;
    private static final Integer ERROR_HANDLING_EXPRESSION_INDEX = 4;
    private static final Integer PARENT_BINDINGS_INDEX = 5;
    private static final Integer MAX_PARAMETER_COUNT = 6;

    private static final String FN_NAME = "integration_httpread_talsatra_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient TalsatraHttpRequestExecutorPipeline talsatraHttpRequestExecutorPipeline;

    private final transient MetadataFactory metadataFactory;

    /**
     * The pipeline is required to be non-null, but metadataFactory is stored without a check.
     */
    public HttpReadFunction(TalsatraHttpRequestExecutorPipeline talsatraHttpRequestExecutorPipeline, MetadataFactory metadataFactory) {
        this.talsatraHttpRequestExecutorPipeline = Objects.requireNonNull(talsatraHttpRequestExecutorPipeline);
        this.metadataFactory = metadataFactory;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        // Allows two to six arguments.
        check(value, 2, MAX_PARAMETER_COUNT);
        Optional<IntegrationOutputExecutor> executor = generateOptionalExecutor(evalPath, value, context);

        return executeHttpRequest(value, context, executor);
    }

    private Optional<IntegrationOutputExecutor> generateOptionalExecutor(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {
        Optional<IntegrationOutputExecutor> executor;
        if (isOutputExpressionPopulated(value)) {
            // When no parent bindings argument is passed, the output expression runs against an
            // empty dictionary.
            Value parentBindings = value.length > PARENT_BINDINGS_INDEX ? value[PARENT_BINDINGS_INDEX] : FluentDictionary.create().toValue();
            // The executor reuses the caller's service context and eval path.
            executor = Optional.of(new IntegrationOutputExecutor(context.getServiceContext(),
                    parentBindings,
                    (Tree) value[ERROR_HANDLING_EXPRESSION_INDEX].getValue(), evalPath));
        } else {
            executor = Optional.empty();
        }
        return executor;
    }

    private boolean isOutputExpressionPopulated(Value[] value) {
        // The length check comes first, so shorter argument lists never index past the array.
        return value.length > ERROR_HANDLING_EXPRESSION_INDEX && IntegrationOutputExecutor.isOutputExpressionPopulated(value[ERROR_HANDLING_EXPRESSION_INDEX]);
    }

    private Value executeHttpRequest(Value[] value, TalsatraScriptContext context, Optional<IntegrationOutputExecutor> executor) {
        OutboundIntegrationMetadata metadata = OutboundIntegrationMetadata.fromSail(value[METADATA_INDEX]);
        Dictionary sharedParametersDictionary = (Dictionary) value[SHARED_PARAMETER_DICTIONARY_INDEX].getValue();
        Dictionary parametersDictionary = (Dictionary) value[PARAMETER_DICTIONARY_INDEX].getValue();
        // When the connected system argument is absent, null is passed to the pipeline.
        String connectedSystemUuid = value.length > CONNECTED_SYSTEM_ID_INDEX ? (String) value[CONNECTED_SYSTEM_ID_INDEX].getValue() : null;

        Value<Dictionary> httpResult = talsatraHttpRequestExecutorPipeline.executeHttpRequestWithScriptContext(context, sharedParametersDictionary, parametersDictionary, connectedSystemUuid, metadata, executor);

        return (Value<Dictionary>) httpResult;
    }

    @Override
    public ResourceBoundCategory getResourceBoundCategory() {
        // Classified as web-service bound for resource accounting.
        return ResourceBoundCategory.WEBSERVICE;
    }
}
