/*
 * Spring configuration that wires the integration executor. It imports the function and
 * transformation configurations into the same context.
 */
package com.torneno.connectedsystems.templateframework.execution;

import com.torneno.connectedsystems.templateframework.ConnectedSystemsTemplateFrameworkFunctionSpringConfig;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.IntegrationConfigurationPipeline;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.configuration.PipelineResultConverter;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.Convert;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ ConnectedSystemsTemplateFrameworkFunctionSpringConfig.class, ConnectedSystemTransformationSpringConfig.class })
public class ConnectedSystemTemplateFrameworkExecutionSpringConfig {

  // Exposes the executor as a bean named after this method. Spring resolves the pipeline, Convert
  // and the result converter from the context by type, so each needs a single matching bean there
  // or in the imported configurations.
  @Bean
  public IntegrationExecutor integrationConfigPipelineFacade(IntegrationConfigurationPipeline integrationConfigurationPipeline,
                                                             Convert convert,
                                                             PipelineResultConverter pipelineResultConverter) {
    return new IntegrationExecutor(integrationConfigurationPipeline,convert,pipelineResultConverter);
  }
}
