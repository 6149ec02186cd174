/*
 * Wraps the rest of the configuration chain and turns a PipelineException into a PipelineResult by
 * looking up a mapper for the wrapped cause. Each step instance builds its registry once, and the
 * registry holds only TokenExceptionConfigurationMapper. Any other cause goes to
 * GeneralConfigurationExceptionMapper, which rethrows it as a new PipelineException.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.stream.Collectors;

public class MapExceptionConfigurationStep extends AbstractIntegrationPipelineStep<PipelineResult> {
  private final Map<Class<? extends Exception>, ExceptionMapper> exceptionMapperRegistry;

  public MapExceptionConfigurationStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, PipelineResult> next) {
    super(next);
    this.exceptionMapperRegistry = getRegistry();
  }

  @Override
  public PipelineResult execute(IntegrationTemplate integrationTemplate, IntegrationPipelineContext integrationPipelineContext) {
    try {
      return super.execute(integrationTemplate, integrationPipelineContext);
    } catch (PipelineException ex) {
      // Only PipelineException is caught here; other runtime exceptions from later steps pass
      // through unmapped.
      Exception cause = (Exception) ex.getCause();
      return getBuilderForException(integrationPipelineContext, cause);
    }
  }

  private PipelineResult getBuilderForException(IntegrationPipelineContext incomingContext, Exception cause) {
    // Lookup uses the cause's exact class, so a subclass of CstOAuthTokenServiceException falls to
    // the general mapper. E.g. a CstOAuthTokenServiceException cause yields a PipelineResult that
    // carries an IntegrationError, while an IOException cause is rethrown.
    ExceptionMapper exceptionMapper = exceptionMapperRegistry.getOrDefault(cause.getClass(), GeneralConfigurationExceptionMapper.mapper());

    PipelineResult result = (PipelineResult) exceptionMapper.mapException(cause, incomingContext);

    return result;
  }

  /**
   * Keys each mapper by getTargetType; Collectors.toMap throws IllegalStateException if two
   * mappers report the same type.
   */
  private Map<Class<? extends Exception>, ExceptionMapper> getRegistry() {
    return ImmutableList
            .<ExceptionMapper<? extends Exception, ? extends PipelineResult>>of(
                    new TokenExceptionConfigurationMapper()
            )
            .stream()
            .collect(Collectors.toMap(ExceptionMapper::getTargetType, m -> m));
  }
}
