package com.torneno.connectedsystems.templateframework.functions.pipeline.integration;

import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;

/**
 * ExceptionMappers will be used to map Exceptions that were thrown during the
 * pipeline execution to a PipelineResult
 *
 * TException -- the type of the exception the mapper maps
 */
public interface ExceptionMapper<TException extends Exception, U> {
  /**
   * Gets the exception type to be handled by this mapper
   *
   * @return the target type of exceptions this mapper handles
   */
  Class<TException> getTargetType();

  /**
   * Maps a given exception to a result
   *
   * @param cause - The exception to map
   * @param pipelineContext - The context of the execution of this pipeline
   * @return - a result that describes the outcome based on the incoming exception
   */
  U mapException(TException cause, IntegrationPipelineContext pipelineContext);
}
