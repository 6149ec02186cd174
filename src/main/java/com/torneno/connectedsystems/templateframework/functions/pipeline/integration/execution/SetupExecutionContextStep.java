/*
 * Before the downstream steps run, builds the ExecutionContext for the connected system and stores
 * it on the pipeline context, where later steps read it. The factory gets the session, the
 * connected system, and the diagnostics, OAuth and document-receiving flags. A token service
 * failure during this build becomes a PipelineException, so the downstream steps never run.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.contracts.CstOAuthTokenServiceException;
import com.torneno.connectedsystems.templateframework.functions.ExecutionContextFactory;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;

public class SetupExecutionContextStep<U> extends AbstractIntegrationPipelineStep<U> {
    private final ExecutionContextFactory executionContextFactory;

    public SetupExecutionContextStep(PipelineStep next, ExecutionContextFactory executionContextFactory) {
        super(next);
        this.executionContextFactory = executionContextFactory;
    }

    @Override
    public U execute(IntegrationTemplate template, IntegrationPipelineContext context) {
        ExecutionContext executionContext;
        try {
            executionContext = executionContextFactory.getExecutionContextForConnectedSystemChild(context.getSession(),
                    context.getConnectedSystem(), context.areDiagnosticsEnabled(), context.isOauth(), context.canReceiveDocuments());
        } catch (CstOAuthTokenServiceException e) {
            // Converts the checked token error into the pipeline's own exception type.
            throw new PipelineException(e);
        }
        // Must be set before super.execute, because later steps read the execution context from
        // this pipeline context.
        context.setExecutionContext(executionContext);
        return super.execute(template, context);
    }

    public static <T> PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, T> getConstructor(ExecutionContextFactory executionContextFactory) {
        return next -> new SetupExecutionContextStep<>(next, executionContextFactory);
    }
}
