/*
 * Measures the wall-clock time spent in the rest of the step chain and records it on the pipeline
 * context as the plugin time.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.proxyDecoratorPipeline.Timing;

public class PluginTimingStep<T> extends AbstractIntegrationPipelineStep<T> {

  public PluginTimingStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, T> next) {
    super(next);
  }

  @Override
  public T execute(
      IntegrationTemplate integrationTemplate,
      IntegrationPipelineContext integrationPipelineContext) {
    long startPlugin = System.currentTimeMillis();
    // The finally block records the Timing even when a later step throws, so the context gets a
    // timing on both success and failure; e.g. a call that starts at 1000 and ends at 1250 stores
    // Timing(1000, 1250).
    try {
      return super.execute(integrationTemplate, integrationPipelineContext);
    } finally {
      long endPlugin = System.currentTimeMillis();
      integrationPipelineContext.setPluginTime(new Timing(startPlugin, endPlugin));
    }
  }
}
