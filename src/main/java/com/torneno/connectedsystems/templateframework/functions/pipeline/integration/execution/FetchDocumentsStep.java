/*
 * Before the rest of the pipeline runs, replaces both the integration and the connected system
 * configuration in the context with the versions produced by DocumentEmbedder.convertDocuments,
 * then delegates. The DocumentEmbedder is built once per step from the supplied
 * DocumentService.Factory. getConstructor packages the step as a PipelineStepConstructor so a
 * pipeline can build it around its next step.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.contracts.DocumentService;
import com.torneno.connectedsystems.contracts.DocumentServiceException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.transformations.DocumentEmbedder;

public class FetchDocumentsStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {

  private final DocumentEmbedder documentEmbedder;

  public FetchDocumentsStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> next, DocumentService.Factory documentServiceFactory) {
    super(next);
    documentEmbedder = new DocumentEmbedder(documentServiceFactory);
  }

  @Override
  public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    ConfigurationDescriptor intTransformedConfigDescriptor;
    ConfigurationDescriptor csTransformedDescriptor;
    // Both conversions finish before either setter runs. If either conversion throws
    // DocumentServiceException, the context keeps both original descriptors and the failure
    // surfaces as a PipelineException wrapping the cause.
    try {
      intTransformedConfigDescriptor = documentEmbedder.convertDocuments(context.getIntegrationConfigDescriptor());
      csTransformedDescriptor = documentEmbedder.convertDocuments(context.getConnectedSystemConfigDescriptor());
    } catch (DocumentServiceException e) {
      throw new PipelineException(e);
    }

    context.setIntegrationConfigDescriptor(intTransformedConfigDescriptor);
    context.setConnectedSystemConfigDescriptor(csTransformedDescriptor);

    // Downstream steps read the converted descriptors from the context.
    return super.execute(template, context);
  }

  /**
   * The returned lambda captures the factory, so each step it builds creates its own
   * DocumentEmbedder.
   */
  public static PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> getConstructor(DocumentService.Factory documentServiceFactory) {
    return next -> new FetchDocumentsStep(next, documentServiceFactory);
  }
}
