/*
 * Collects timings for connected system template plugin calls. Each call, passed directly as
 * CstPluginData or converted from PluginMetricsData, may be written as a trace line, is folded
 * into one shared summary aggregate, and is handed to the inherited keyed detail recording. All
 * state is static. The static initializer registers the single instance with
 * AggregatedDataCollectorProvider under CST_PLUGIN_TIMING, so the collector becomes reachable only
 * once the class is loaded.
 */
package com.torneno.connectedsystems.monitoring;

import com.torneno.common.monitoring.AggregatedDataCollector;
import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.connectedsystems.metrics.CstPluginMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.metrics.PluginMetricsData;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CstPluginMetricsAggregatedDataCollectorAdapter
        extends AggregatedDataCollector<CstPluginData, CstPluginAggregatedData, String>
        implements CstPluginMetricsAggregatedDataCollector {
    @SuppressWarnings("java:S3008")
    private static CstPluginAggregatedData traceData = new CstPluginAggregatedData();

    @SuppressWarnings("java:S3008")
    private static ConcurrentHashMap<String, CstPluginAggregatedData> detailedData = new ConcurrentHashMap<>();

    /**
     * Static initializers run in textual order, so this instance exists before the static block
     * below registers it, and the provider is never given null.
     */
    private static final CstPluginMetricsAggregatedDataCollectorAdapter collector =
            new CstPluginMetricsAggregatedDataCollectorAdapter();

    static {
        AggregatedDataCollectorProvider.setAggregatedDataCollector(AggregatedDataCollectorType.CST_PLUGIN_TIMING, collector);
    }

    @Override
    public void recordData(CstPluginData loggingData) {
        Logger traceLogger = AggregatedDataCollectorType.CST_PLUGIN_TIMING.getTraceLogger();
        // The trace line is built from the incoming call, not from the aggregate, and only when
        // INFO is enabled, so tracing off skips that work.
        if (traceLogger.isInfoEnabled()) {
            traceLogger.info(traceData.getTraceLine(loggingData));
        }
        traceData.recordData(loggingData);
        // The connected system template id is the detail key, so calls for the same template are
        // aggregated together.
        this.recordDetailedData(loggingData.getConnectedSystemTemplateId(), loggingData);
    }

    @Override
    public CstPluginAggregatedData getSummaryData() {
        // Returns the aggregate that recordData records every call into.
        return traceData;
    }

    public ConcurrentHashMap<String, CstPluginAggregatedData> getDetailsData() {
        return detailedData;
    }

    /**
     * Hands back the current map and installs an empty one, so the caller owns everything gathered
     * since the previous reset and later calls fill the new map.
     */
    protected ConcurrentHashMap<String, CstPluginAggregatedData> getAndResetDetailsData() {
        ConcurrentHashMap<String, CstPluginAggregatedData> oldDetailedData = detailedData;
        detailedData = new ConcurrentHashMap<>();
        return oldDetailedData;
    }

    @Override
    protected CstPluginAggregatedData createNewAggregatedData(String key, CstPluginData loggingData) {
        // Ignores both the key and the call, so each new detail entry starts as an empty
        // aggregate.
        return new CstPluginAggregatedData();
    }

    public void recordData(PluginMetricsData pluginMetricsData) {
        // Copies the seven metric fields positionally into a CstPluginData and reuses the main
        // path, so both entry points trace, summarize and detail in the same way.
        this.recordData(
                new CstPluginData(
                        pluginMetricsData.getConnectedSystem(),
                        pluginMetricsData.getTemplateName(),
                        pluginMetricsData.getOperation(),
                        pluginMetricsData.getPluginTimeMs(),
                        pluginMetricsData.getTotalTimeMs(),
                        pluginMetricsData.getTemplateType(),
                        pluginMetricsData.getAuthType()));
    }
}
