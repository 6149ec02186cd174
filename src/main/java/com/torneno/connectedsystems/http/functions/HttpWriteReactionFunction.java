/*
 * Reaction that performs an HTTP write outside any script context, using positional arguments. It
 * builds an optional IntegrationOutputExecutor from the output expression, with parent bindings or
 * an empty dictionary and a fresh eval path, and derives an HttpExecutionContext from the
 * diagnostic flags and the execution context dictionary. Both are then passed to the request
 * executor pipeline.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.converter.OutboundIntegrationMetadata;
import com.torneno.connectedsystems.http.execution.TalsatraHttpRequestExecutorPipeline;
import com.torneno.connectedsystems.http.execution.HttpExecutionContext;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.util.FluentDictionary;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.util.BundleUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

public class HttpWriteReactionFunction implements ReactionFunction {

    /**
     * Key in the execution flags map for whether HTTP diagnostics are on.
     */
    public static final String HTTP_DIAGNOSTIC_ENABLED_KEY = "httpDiagnosticEnabled";

    /**
     * Key in the execution flags map for whether a schema should be built.
     */
    public static final String BUILD_SCHEMA_ENABLED_KEY = "buildSchema";
    private static final Integer METADATA_INDEX = 0;
    private static final Integer SHARED_PARAMETER_DICTIONARY_INDEX = 1;
    private static final Integer PARAMETER_DICTIONARY_INDEX = 2;
    private static final Integer DIAGNOSTICS_ENABLED_INDEX = 3;
    private static final Integer CONNECTED_SYSTEM_ID_INDEX = 4;
    private static final Integer OUTPUT_EXPRESSION_INDEX = 5;
    private static final Integer PARENT_BINDINGS_INDEX = 6;
    private static final Integer EXECUTION_CONTEXT_INDEX = 7;
    /**
     * Positional argument layout; later indexes are optional and are checked against the array
     * length before use.
     */
    private static final Integer MAX_PARAMETER_COUNT = 8;

    private static final String TEXT_BUNDLE = "text.java.com.torneno.integrationdesigner.functions.HttpWriteReactionFunction";
    private static final String HTTP_WRITE_REACTION_KEY = "system.integration.httpWrite";

    private final transient TalsatraHttpRequestExecutorPipeline talsatraHttpRequestExecutorPipeline;
    private final transient ServiceContextProvider contextProvider;

    /**
     * Both collaborators are required to be non-null.
     */
    public HttpWriteReactionFunction(ServiceContextProvider contextProvider, TalsatraHttpRequestExecutorPipeline talsatraHttpRequestExecutorPipeline) {
        this.contextProvider = Objects.requireNonNull(contextProvider);
        this.talsatraHttpRequestExecutorPipeline = Objects.requireNonNull(talsatraHttpRequestExecutorPipeline);
    }

    @Override
    public String getKey() {
        return HTTP_WRITE_REACTION_KEY;
    }

    @Override
    public Value activate(Value[] value) {
        // Allows three to eight arguments through the backwards-compatible count check.
        ParameterCountException.checkBackwardsCompatible(value, 3 , MAX_PARAMETER_COUNT);
        Optional<IntegrationOutputExecutor> executorOptional = generateOptionalExecutor(value);
        return executeHttpRequest(value, executorOptional);
    }

    private Optional<IntegrationOutputExecutor> generateOptionalExecutor(Value[] value) {
        if (isOutputExpressionPopulated(value)) {
            Tree outputExpression = (Tree) value[OUTPUT_EXPRESSION_INDEX].getValue();
            // An empty dictionary is used for bindings when the parent bindings argument is
            // missing.
            Value parentBindings = value.length > PARENT_BINDINGS_INDEX ? value[PARENT_BINDINGS_INDEX] : FluentDictionary.create().toValue();
            // With no script context available here, the service context comes from the provider,
            // and a fresh EvalPath.init() stands in for a caller path.
            Optional<IntegrationOutputExecutor> executor = Optional.of(new IntegrationOutputExecutor(contextProvider.get(),
                    parentBindings, outputExpression, EvalPath.init()));
            return executor;
        }
        return Optional.empty();
    }

    private boolean isOutputExpressionPopulated(Value[] value) {
        return value.length > OUTPUT_EXPRESSION_INDEX && IntegrationOutputExecutor.isOutputExpressionPopulated(value[OUTPUT_EXPRESSION_INDEX]);
    }

    private Value<Dictionary> executeHttpRequest(Value[] value, Optional<IntegrationOutputExecutor> executorOptional) {
        OutboundIntegrationMetadata metadata = OutboundIntegrationMetadata.fromSail(value[METADATA_INDEX]);
        Dictionary sharedParametersDictionary = (Dictionary) value[SHARED_PARAMETER_DICTIONARY_INDEX].getValue();
        Dictionary parametersDictionary = (Dictionary) value[PARAMETER_DICTIONARY_INDEX].getValue();
        HttpExecutionContext httpExecutionContext = toHttpExecutionContext(value);
        // A connected system id of null is passed when that argument is absent.
        String connectedSystemUuid = value.length > CONNECTED_SYSTEM_ID_INDEX ? (String) value[CONNECTED_SYSTEM_ID_INDEX].getValue() : null;

        return talsatraHttpRequestExecutorPipeline.executeHttpRequestWithoutScriptContext(httpExecutionContext, sharedParametersDictionary, parametersDictionary, connectedSystemUuid, metadata, executorOptional);
    }

    private HttpExecutionContext toHttpExecutionContext(Value[] values) {
        // Without a flags argument, a two-element array of nulls is used, so both flags below come
        // out false.
        Integer[] diagnosticFlags = values.length > DIAGNOSTICS_ENABLED_INDEX ? ((Integer[]) values[DIAGNOSTICS_ENABLED_INDEX].getValue()) : new Integer[2];
        // The execution context dictionary is optional; without it, the process id is null.
        Dictionary context = values.length > EXECUTION_CONTEXT_INDEX ? (Dictionary) values[EXECUTION_CONTEXT_INDEX].getValue() : null;
        // Uses the same key that GetLoggingContextFunction stores the process id under.
        String processId = context == null ? null : (String) context.getAtKey("CallIntegrationNodeProcessId");
        Map<String, Boolean> executionFlags = new HashMap<>();
        // equals is called on the constant, so a null flag gives false instead of throwing; only a
        // value equal to Constants.BOOLEAN_TRUE turns a flag on.
        executionFlags.put(HTTP_DIAGNOSTIC_ENABLED_KEY, Constants.BOOLEAN_TRUE.equals(diagnosticFlags[0]));
        executionFlags.put(BUILD_SCHEMA_ENABLED_KEY, Constants.BOOLEAN_TRUE.equals(diagnosticFlags[1]));
        return new HttpExecutionContext(processId, executionFlags);
    }

    @Override
    public Supplier<Optional<String>> getDisplayNameSupplier(Locale locale) {
        // The bundle is loaded for the given locale when the supplier is created, while the text
        // is read each time the supplier is called.
        ResourceBundle rb = BundleUtils.getBundle(TEXT_BUNDLE, locale);
        // ofNullable yields an empty Optional when the bundle has no text for the key.
        return () -> Optional.ofNullable(BundleUtils.getText(rb, "httpWriteReaction.displayName"));
    }
}
