package com.torneno.connectedsystems.templateframework.functions.pipeline;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.metrics.CstIntegrationData;
import com.torneno.connectedsystems.metrics.IntegrationAggregatedDataCollector;
import com.torneno.connectedsystems.templateframework.functions.CstfDiagnosticBuilder;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.core.expr.portable.common.Session;

import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Pipeline step to execute logging logic for expression evaluation. We are calculating and storing CstfDiagnosticBuilder
 * at this level, so it can be reused by further steps.
 */
public class IntegrationEvaluationLoggingStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {
    private final IntegrationAggregatedDataCollector integrationAggregatedDataCollector;

    public IntegrationEvaluationLoggingStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> next,
                                            IntegrationAggregatedDataCollector integrationAggregatedDataCollector) {
        super(next);
        this.integrationAggregatedDataCollector = integrationAggregatedDataCollector;
    }

    /**
     * Times everything after this step and marks timeouts. It records diagnostics and metrics
     * whether the rest of the pipeline returns or throws.
     */
    @Override
    public IntegrationResponse.Builder execute(IntegrationTemplate integrationTemplate, IntegrationPipelineContext context) {
        // Stays null when the rest of the pipeline throws; both helpers in the finally block check
        // for that.
        IntegrationResponse.Builder responseBuilder = null;
        long totalExpressionEvaluationStartTime = System.currentTimeMillis();
        try {
            // proceed with execution
            responseBuilder = super.execute(integrationTemplate, context);
            return responseBuilder;
        } catch (PipelineException e) {
            // Only a PipelineException whose root cause is a TimeoutException marks a timeout.
            // Other exceptions pass through with the flag unchanged. The flag is set before the
            // finally block, so the logged data sees it.
            if (ExceptionUtils.getRootCause(e) instanceof TimeoutException) {
                context.setTimedOut(true);
            }
            throw e;
        } finally {
            // always calculate diagnostics and execution logs to store
            long totalExpressionEvaluationEndTime = System.currentTimeMillis();
            // Calls build() on the response builder to read its diagnostic. A throw here or in the
            // logging call, inside the finally block, would replace the pipeline's own result or
            // exception.
            setDiagnosticBuilder(context, responseBuilder, totalExpressionEvaluationStartTime, totalExpressionEvaluationEndTime);
            logIntegrationExecutionData(context, responseBuilder, totalExpressionEvaluationStartTime, totalExpressionEvaluationEndTime);
        }
    }

    private void setDiagnosticBuilder(IntegrationPipelineContext context, IntegrationResponse.Builder responseBuilder, long totalExpressionEvaluationStartTime, long totalExpressionEvaluationEndTime) {
        // response builder might be null if exception happened during execution
        if (responseBuilder != null) {
            CstfDiagnosticBuilder cstfDiagnosticBuilder = getCstfDiagnosticBuilder(responseBuilder.build(), totalExpressionEvaluationStartTime, totalExpressionEvaluationEndTime, context);
            // store calculated diagnosticBuilder in context, to be used/returned by further steps
            context.setCstfDiagnosticBuilder(cstfDiagnosticBuilder);
        }
    }

    /**
     * Success is left unset when no response builder exists. Example: start 1000, plugin start
     * 1200, plugin end 1700, end 1800 gives total 800, prepare 200, execute 500 and transform 100
     * ms.
     */
    private void logIntegrationExecutionData(IntegrationPipelineContext context, IntegrationResponse.Builder builder, long totalExpressionEvaluationStartTime, long totalExpressionEvaluationEndTime) {
        CstIntegrationData data = new CstIntegrationData(context.getIntegrationUuid());

        // builder might be null if exception happened during execution
        if (builder != null) {
            data.setSuccess(builder.isSuccess());
        }

        data.setMethod(context.getMethod());
        data.setTimedOut(context.isTimedOut());
        data.setUsername(context.getUsername());
        data.setProcessId(context.getProcessId());

        data.setConnectedSystemUuid(context.getConnectedSystemUuid());
        // getConnectedSystem() must not return null here, since its template id is read.
        data.setConnectedSystemTypeName(context.getConnectedSystem().getConnectedSystemTemplateId());

        // Calculate and log total, prepare, execute and transform times
        data.setTotalTimeMs(totalExpressionEvaluationEndTime - totalExpressionEvaluationStartTime);

        // Plugin timing may not have been set
        if (context.getPluginTime() != null) {
            // When plugin timing is present, prepare, execute and transform always add up to the
            // total.
            data.setPrepareTimeMs(context.getPluginTime().getStartTime() - totalExpressionEvaluationStartTime);
            data.setExecuteTimeMs(context.getPluginTime().getEndTime() - context.getPluginTime().getStartTime());
            data.setTransformTimeMs(totalExpressionEvaluationEndTime - context.getPluginTime().getEndTime());
        }

        integrationAggregatedDataCollector.logIntegrationExecutionData(data);
    }

    public static <T> PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> getConstructor(IntegrationAggregatedDataCollector integrationAggregatedDataCollector) {
        return (next) -> new IntegrationEvaluationLoggingStep(next, integrationAggregatedDataCollector);
    }

    /**
     * Calculate CstfDiagnosticBuilder, reusing the one already stored in the context if present,
     * and add the evaluation start and end times to it.
     */
    private CstfDiagnosticBuilder getCstfDiagnosticBuilder(IntegrationResponse integrationResponse, long addTotalExpressionEvaluationStartTime,
                                                           long addTotalExpressionEvaluationEndTime, IntegrationPipelineContext context) {
        Session session = context.getSession();
        // When the context already holds a builder, it is reused and the response's designer
        // diagnostic is not read.
        CstfDiagnosticBuilder cstfDiagnosticBuilder = context.getCstfDiagnosticBuilder();

        // try to fetch existing CstfDiagnosticBuilder instance from context if exists (otherwise create a new instance)
        cstfDiagnosticBuilder = cstfDiagnosticBuilder != null ? cstfDiagnosticBuilder : new CstfDiagnosticBuilder(integrationResponse.getIntegrationDesignerDiagnostic(), session);

        // The times are added whether the builder was reused or newly created.
        cstfDiagnosticBuilder
                .addTotalExpressionEvaluationStartTime(addTotalExpressionEvaluationStartTime)
                .addTotalExpressionEvaluationEndTime(addTotalExpressionEvaluationEndTime);

        return cstfDiagnosticBuilder;
    }

}
