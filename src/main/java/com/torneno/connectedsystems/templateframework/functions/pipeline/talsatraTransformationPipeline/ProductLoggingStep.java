/*
 * Wraps the next pipeline step to trace it, time it and record plugin metrics. It opens a tracing
 * span named after the metrics context's method name, tags the span from the value arguments, runs
 * the next step and pulls an auth type out of its result. In finally it measures the total elapsed
 * time. If the next step left a connected system descriptor on the context, it records a
 * PluginMetricsData built from that context and its MetricsContext. Failures while recording are
 * logged as warnings and do not change the call's outcome.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline;

import com.torneno.connectedsystems.metrics.CstPluginMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.metrics.PluginMetricsData;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.NoOpSafeTracer;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductLoggingStep implements TalsatraFunctionPipelineStep<Value> {

    private final CstPluginMetricsAggregatedDataCollector pluginMetricsAggregatedDataCollector;
    private final TalsatraFunctionPipelineStep<Value> next;
    private final SafeTracer safeTracer;
    public static final Logger LOG = LoggerFactory.getLogger(ProductLoggingStep.class);

    public ProductLoggingStep(
            TalsatraFunctionPipelineStep<Value> next,
            CstPluginMetricsAggregatedDataCollector pluginMetricsAggregatedDataCollector
    ) {
        // Without a tracer argument, spans come from the no-op tracer.
        this(next, pluginMetricsAggregatedDataCollector, NoOpSafeTracer.INSTANCE);
    }

    public ProductLoggingStep(
            TalsatraFunctionPipelineStep<Value> next,
            CstPluginMetricsAggregatedDataCollector pluginMetricsAggregatedDataCollector,
            SafeTracer safeTracer) {
        this.next = next;
        this.pluginMetricsAggregatedDataCollector = pluginMetricsAggregatedDataCollector;
        // A null tracer is also replaced by the no-op tracer, so later calls need no null check.
        this.safeTracer = safeTracer == null ? NoOpSafeTracer.INSTANCE : safeTracer;
    }

    @Override
    public Value execute(TalsatraFunctionPipelineContext pipelineContext) throws ScriptException {
        Stopwatch started = Stopwatch.createStarted();
        MetricsContext metricsContext = pipelineContext.getMetricsContext();

        String methodName = getMethodName(metricsContext);
        String authType = null;
        // Try-with-resources closes the span before the finally block runs, so metrics recording
        // happens outside the span.
        try (CloseableSpan span = safeTracer.createCloseableSpanIfParent(methodName)) {
            setTracingTags(span, pipelineContext);
            Value result = next.execute(pipelineContext);
            // Set only on success; if the next step throws, authType stays null and that null is
            // passed into the metrics.
            authType = getAuthType(result);
            return result;
        } finally {
            // The inner catch keeps a metrics failure from replacing the step's result or the
            // exception already thrown by the next step.
            try {
                long totalTime = started.stop().elapsed(TimeUnit.MILLISECONDS);
                ConnectedSystemDescriptor connectedSystemDescriptor = pipelineContext.getConnectedSystemDescriptor();
                // DelegateToIntegrationConfigurationPipelineStep sets this descriptor, so no
                // metrics are recorded when no step in the chain set it.
                if (connectedSystemDescriptor != null) {
                    PluginMetricsData pluginMetricsData = getPluginMetricsData(
                        totalTime,
                        pipelineContext,
                        metricsContext,
                        authType);

                    pluginMetricsAggregatedDataCollector.recordData(pluginMetricsData);
                }
            } catch (Exception e) {
                String templateType = metricsContext != null ? metricsContext.getTemplateType() : null;
                String templateId = pipelineContext.getTemplateId().getStringId();
                LOG.warn("Exception while logging metrics when doing " + methodName + " for " + templateType + " template ID " + templateId,
                    e);
            }
        }
    }

    /**
     * Expects the result's value to be a Dictionary whose authType entry holds a Record with a
     * value field; for a record whose value is Basic, this returns "Basic". A null result, a null
     * dictionary or a missing authType entry gives an empty string.
     */
    private String getAuthType(Value result) {
        String authtype = "";
        if(result != null) {
            Dictionary value = (Dictionary) result.getValue();
            if(value != null) {
                Variant variant = value.get("authType");
                if(variant != null) {
                    authtype = ((com.torneno.core.data.Record) variant.getValue()).getValue("value").toString();
                }
            }
        }
        return authtype;
    }

    private String getMethodName(MetricsContext metricsContext) {
        // Fall back to a placeholder name when the metrics context has no method name
        if (metricsContext == null || metricsContext.getMethodName() == null) {
            return "UnknownConnectedSystemMethod";
        }
        else {
            return metricsContext.getMethodName();
        }
    }

    private void setTracingTags(CloseableSpan span, TalsatraFunctionPipelineContext pipelineContext) {
        if (span.isNoOp()) {
            return; // we are either disabled or doing this outside of a span
        }
        TalsatraFunctionValueArguments valueArgs = pipelineContext.getValueArguments();

        if (valueArgs != null) {
            if (valueArgs.getTemplateId() != null) {
                safeTracer.setTag(AllowedStringTags.integrationType, valueArgs.getTemplateId().getStringId());
            }
            // Unlike the other two tags, the connected system UUID tag is set without checking for
            // null.
            safeTracer.setTag(AllowedStringTags.connectedSystemUuid, valueArgs.getConnectedSystemUuid());

            if (valueArgs.getMetadata() != null) {
                Object metadataValue = valueArgs.getMetadata().getValue();
                if (metadataValue instanceof Dictionary) {
                    // The integration UUID comes from the uuid entry of the metadata dictionary
                    // and is tagged only when it is not blank.
                    String integrationUuid = (String)((Dictionary)metadataValue).getAtKey("uuid");
                    if (!StringUtils.isBlank(integrationUuid)) {
                        safeTracer.setTag(AllowedStringTags.integrationUuid, integrationUuid);
                    }
                }
            }
        }
    }

    /**
     * Uses the connected system's template ID string and the call's unqualified template name
     * segment. The template type is read from the context's MetricsContext, which execute also
     * passes in as metricsContext, so both sources are the same object.
     */
    private PluginMetricsData getPluginMetricsData(long totalTime,
                                                   TalsatraFunctionPipelineContext pipelineContext,
                                                   MetricsContext metricsContext,
                                                   String authType) {
        // If there is a connected system descriptor on the context we know we can construct it from there
        return new PluginMetricsData(
            pipelineContext.getConnectedSystemDescriptor().getTemplateId().getStringId(),
            pipelineContext.getTemplateId().getUnqualifiedNameSegment(),
            metricsContext.getMethodName(),
            metricsContext.getPluginTime(),
            totalTime,
            pipelineContext.getMetricsContext().getTemplateType(),
            authType
        );
    }
}
