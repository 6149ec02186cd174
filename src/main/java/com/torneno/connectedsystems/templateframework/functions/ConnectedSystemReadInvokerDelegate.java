/*
 * Supplies the read-integration hooks to the shared invoker logic in AbstractInvokerDelegate. The
 * session and the user locale both come from the script context stored in the pipeline context.
 * The write delegate instead builds them from a service context provider. Each execution is logged
 * to the product metrics logger as a read integration, keyed by template id.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.IntegrationExecutionPipeline;
import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsLogger;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;

public class ConnectedSystemReadInvokerDelegate extends AbstractInvokerDelegate {

    public ConnectedSystemReadInvokerDelegate(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
                                              ConnectedSystemService connectedSystemService,
                                              CstfProductMetricsLogger cstfProductMetricsLogger,
                                              IntegrationExecutionPipeline pipeline,
                                              Convert convert) {
        // All collaborators go to the base class; this subclass keeps no fields of its own.
        super(connectedSystemTemplateRegistry, connectedSystemService, cstfProductMetricsLogger, pipeline, convert);
    }

    @Override
    protected Session getSession(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext) {
        // This relies on a script context having been set on the pipeline context, as
        // ConnectedSystemServiceInvokerFunction does before executing; without one this call would
        // fail.
        return talsatraFunctionPipelineContext.getTalsatraScriptContext().getSession();
    }

    @Override
    protected void logExecution(String templateId) {
        // Records the run under the read-integration metric, using the template id given by the
        // base class.
        cstfProductMetricsLogger.logReadIntegration(templateId);
    }

    @Override
    protected Locale getUserLocale(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext) {
        // The locale is taken from the same script context as the session, so both reflect the
        // calling user.
        return talsatraFunctionPipelineContext.getTalsatraScriptContext().getLocale();
    }


}
