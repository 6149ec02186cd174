/*
 * Wraps the rest of the integration configuration pipeline so that downstream steps see a
 * tokenized integration configuration while the caller gets back a detokenized one. For legacy
 * connected systems the result from super.execute is returned as is. Otherwise,
 * tokenizeConfigDescriptor rewrites the root state of the context's integration descriptor and
 * records what it replaced in a TokenizerContext. The downstream steps then run on that tokenized
 * context through super.execute. detokenizeConfigDescriptor reverses the mapping on the descriptor
 * they return, using that same TokenizerContext, so the two calls must stay paired around the
 * downstream call.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.transformations.visitor.DetokenizerVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.TokenizerContext;
import com.torneno.connectedsystems.templateframework.transformations.visitor.TokenizerVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;

/**
 *
 * Tokenizes the integration config descriptor before the next step and detokenizes the resulting one afterwards.
 * Legacy connected systems are passed through unchanged.
 *
 */
public class TokenizeStep extends AbstractIntegrationPipelineStep<PipelineResult> {

  /**
   * A shared walker that applies either visitor to a PropertyState tree. Both helpers cast its
   * result back to PropertyState.
   */
  private final Mapper<PropertyState, TokenizerContext> stateMapper;
  private final TokenizerVisitor tokenizerVisitor;
  private final DetokenizerVisitor detokenizerVisitor;

  public TokenizeStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, PipelineResult> next) {
    super(next);
    this.stateMapper = Mapper.defaultMapper();
    this.tokenizerVisitor = new TokenizerVisitor();
    this.detokenizerVisitor = new DetokenizerVisitor();
  }

  @Override
  public PipelineResult execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    ConfigurationDescriptor configurationDescriptor;
    if (context.getConnectedSystemDescriptor().isLegacy()) {
      configurationDescriptor = super.execute(template, context).getConfigurationDescriptor();
    } else {
      // Tokenizing has to happen before super.execute because it replaces the integration
      // descriptor in the shared context, and that context is where later steps read it.
      TokenizerContext propertyStateContext = tokenizeConfigDescriptor(context);
      ConfigurationDescriptor updatedConfigDescriptor = super.execute(template, context).getConfigurationDescriptor();
      // Detokenization reads the TokenizerContext filled above, and it works on the descriptor
      // returned downstream, not on the one originally held in the context.
      configurationDescriptor = detokenizeConfigDescriptor(propertyStateContext, updatedConfigDescriptor);
    }
    return new PipelineResult(configurationDescriptor);
  }

  private TokenizerContext tokenizeConfigDescriptor(IntegrationPipelineContext context) {
    TokenizerContext propertyStateContext = new TokenizerContext();
    ConfigurationDescriptor integrationConfigDescriptor = context.getIntegrationConfigDescriptor();
    // With no integration descriptor, the context is left alone and an empty TokenizerContext is
    // returned. Detokenization is still applied to the downstream result with that empty context.
    if (integrationConfigDescriptor != null) {
      PropertyState tokenizedState =
          (PropertyState) stateMapper.transform(integrationConfigDescriptor.getRootState(), tokenizerVisitor, propertyStateContext);
      ConfigurationDescriptor tokenizedConfigDescriptor =
          integrationConfigDescriptor.toBuilder().withState(tokenizedState).build();
      context.setIntegrationConfigDescriptor(tokenizedConfigDescriptor);
    }
    return propertyStateContext;
  }

  private ConfigurationDescriptor detokenizeConfigDescriptor(TokenizerContext propertyStateContext,
      ConfigurationDescriptor updatedConfigDescriptor) {
    PropertyState detokenizedState =
        (PropertyState) stateMapper.transform(updatedConfigDescriptor.getRootState(), detokenizerVisitor, propertyStateContext);
    return updatedConfigDescriptor.toBuilder().withState(detokenizedState).build();
  }

}
