/*
 * Wraps the rest of the pipeline and converts selected failures into an error response. Each
 * exception is routed to a mapper looked up by its exact runtime class in a registry built when
 * the step is created. Unknown types go to GeneralExecutionExceptionMapper, which rethrows them as
 * a PipelineException.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.exception;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.services.exceptions.DocumentDownloadException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineException;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.ExceptionMapper;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.stream.Collectors;

public class MapExceptionStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {
  private final Map<Class<? extends Exception>, ExceptionMapper> exceptionMapperRegistry = getRegistry();

  public MapExceptionStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> next) {
    super(next);
  }

  @Override
  public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    try {
      return super.execute(template, context);
    } catch (IntegrationResponseException | DocumentDownloadException ex) {
      //These exceptions short-circuit the pipeline execution and are mapped to a response builder
      return getBuilderForException(context, ex);
    } catch (PipelineException ex) {
      // A PipelineException is unwrapped so the registry sees the real failure; a wrapped
      // CstOAuthTokenServiceException, for example, reaches TokenExceptionMapper.
      Exception cause = (Exception) ex.getCause();
      return getBuilderForException(context, cause);
    }
  }

  private IntegrationResponse.Builder getBuilderForException(IntegrationPipelineContext context, Exception cause) {
    ExceptionMapper exceptionMapper = getExceptionMapper(cause);
    // Any exception a mapper throws here, including the general mapper's PipelineException, leaves
    // this step, because it is raised inside a catch block.
    return (IntegrationResponse.Builder) exceptionMapper.mapException(cause, context);
  }

  private ExceptionMapper getExceptionMapper(Exception cause) {
    // The lookup uses getClass() rather than instanceof, so a subclass of a registered type gets
    // the general mapper.
    ExceptionMapper exceptionMapper =
        exceptionMapperRegistry.getOrDefault(cause.getClass(), GeneralExecutionExceptionMapper.mapper());
    return exceptionMapper;
  }

  //Maps each exception type to the mapper that handles it
  private static Map<Class<? extends Exception>, ExceptionMapper> getRegistry() {
    // Keys come from each mapper's getTargetType(); Collectors.toMap throws IllegalStateException
    // if two mappers claim the same type, and the raw Map cast lets mapException accept any
    // Exception.
    return (Map) ImmutableList.of(new TokenExceptionMapper(), new GetDocumentExceptionMapper(), new DocumentDownloadExceptionMapper(),
            new IntegrationResponseExceptionMapper()).stream().collect(Collectors.toMap(ExceptionMapper::getTargetType, m -> m));
  }
}
