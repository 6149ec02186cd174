/*
 * Supplies the write-integration hooks to AbstractInvokerDelegate. It ignores the pipeline context
 * for the locale and reads the locale and time zone from the service context provider. It builds a
 * new session from those two values. Each execution is logged as a write integration.
 */
package com.torneno.connectedsystems.templateframework.functions;

import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.IntegrationExecutionPipeline;
import com.torneno.connectedsystems.templateframework.metrics.CstfProductMetricsLogger;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;

import java.util.Locale;

public class ConnectedSystemWriteInvokerDelegate extends AbstractInvokerDelegate {

    /**
     * Provides the service context for the locale and time zone, since the write reaction sets no
     * script context.
     */
    private final ServiceContextProvider serviceContextProvider;

    public ConnectedSystemWriteInvokerDelegate(ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
                                               ConnectedSystemService connectedSystemService,
                                               CstfProductMetricsLogger cstfProductMetricsLogger,
                                               ServiceContextProvider serviceContextProvider,
                                               IntegrationExecutionPipeline pipeline,
                                               Convert convert) {
        // All shared collaborators go to the base class; only the service context provider is kept
        // here.
        super(connectedSystemTemplateRegistry, connectedSystemService, cstfProductMetricsLogger, pipeline, convert);
        this.serviceContextProvider = serviceContextProvider;
    }

    @Override
    protected Session getSession(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext) {
        // Going through getUserLocale keeps the session's locale identical to the one the base
        // class gets from that method.
        final Locale userLocale = getUserLocale(talsatraFunctionPipelineContext);
        // The provider is queried separately for the time zone, in addition to the call inside
        // getUserLocale.
        return new SessionImpl(userLocale, serviceContextProvider.get().getTimeZone());
    }

    @Override
    protected void logExecution(String templateId) {
        // Records the run under the write-integration metric.
        cstfProductMetricsLogger.logWriteIntegration(templateId);
    }

    @Override
    protected Locale getUserLocale(TalsatraFunctionPipelineContext talsatraFunctionPipelineContext) {
        // The pipeline context argument is not used; the locale comes entirely from the service
        // context.
        return serviceContextProvider.get().getLocale();
    }
}
