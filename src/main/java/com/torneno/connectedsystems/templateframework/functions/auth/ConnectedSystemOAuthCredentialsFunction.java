/*
 * Expression function that returns a connected system's OAuth configuration by running an injected
 * pipeline. It packs its two arguments, a template id and a configuration descriptor, into a
 * pipeline argument holder. It then attaches the script context and a connected-system metrics
 * context, and returns whatever the pipeline produces.
 */
package com.torneno.connectedsystems.templateframework.functions.auth;

import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionValueArguments;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.MetricsContext;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemOAuthCredentialsFunction extends Function {
    private static final long serialVersionUID = 1l;

    private static final int TEMPLATE_ID_INDEX = 0;
    /**
     * Declared as Integer rather than int; it is unboxed when used as an array index.
     */
    private static final Integer CONFIG_DESCRIPTOR_INDEX = 1;

    private static final String FN_NAME = "connectedsystems_getOAuthConfiguration_talsatra_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Because the field is transient, it is not serialized with the function, and a deserialized
     * instance holds null here.
     */
    private final transient TalsatraFunctionPipelineStep<Value> pipeline;

    public ConnectedSystemOAuthCredentialsFunction(TalsatraFunctionPipelineStep<Value> pipeline) {
        this.pipeline = pipeline;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] v, TalsatraScriptContext con)
            throws ScriptException {
        // Exactly two arguments are required. Their values are handed to the pipeline as they are,
        // without conversion.
        check(v, 2, 2);
        TalsatraFunctionValueArguments valueArguments = new TalsatraFunctionValueArguments();
        valueArguments.setTemplateId(v[TEMPLATE_ID_INDEX])
                .setConfigurationDescriptor(v[CONFIG_DESCRIPTOR_INDEX]);
        // The metrics context is created for a connected system and named with the method name
        // OAuthCredentials for what the pipeline records.
        TalsatraFunctionPipelineContext talsatraFunctionPipelineContext = new TalsatraFunctionPipelineContext(
                valueArguments)
                        .setTalsatraScriptContext(con)
                        .setMetricsContext(MetricsContext.forConnectedSystem()
                                .setMethodName("OAuthCredentials"));
        return pipeline.execute(talsatraFunctionPipelineContext);
    }
}
