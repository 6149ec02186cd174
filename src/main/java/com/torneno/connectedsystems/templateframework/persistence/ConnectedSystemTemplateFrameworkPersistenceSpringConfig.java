/*
 * Spring configuration for saving connected system configurations. It registers two pre-persist
 * transformations, one that prunes transient choices and one that clears errors. It then builds
 * the transformer that runs every PrePersistConfigurationTransformation bean between stored-form
 * and UI-form conversions. The imported transformation config supplies the Convert and
 * ValueMapperFactory beans these methods take.
 */
package com.torneno.connectedsystems.templateframework.persistence;

import com.torneno.connectedsystems.templateframework.persistence.prepersist.PrePersistConfigurationTransformation;
import com.torneno.connectedsystems.templateframework.persistence.prepersist.PrePersistConfigurationTransformer;
import com.torneno.connectedsystems.templateframework.persistence.prepersist.impl.ClearErrorsTransformation;
import com.torneno.connectedsystems.templateframework.persistence.prepersist.impl.transientchoices.PruneTransientChoicesTransformation;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The import brings in the beans the methods below take as parameters.
 */
@Configuration
@Import(ConnectedSystemTransformationSpringConfig.class)
public class ConnectedSystemTemplateFrameworkPersistenceSpringConfig {

  @Bean
  public PrePersistConfigurationTransformation pruneTransientChoicesTransformation(ValueMapperFactory valueMapperFactory) {
    return new PruneTransientChoicesTransformation(valueMapperFactory);
  }

  @Bean
  public PrePersistConfigurationTransformation clearErrorsTransformation(ValueMapperFactory valueMapperFactory) {
    return new ClearErrorsTransformation(valueMapperFactory);
  }

  /**
   * Spring fills the list with every PrePersistConfigurationTransformation bean in the context,
   * not only the two defined here. The transformer applies them in the list's order.
   */
  @Bean
  public PrePersistConfigurationTransformer preSaveConfigurationTransformation(
      Convert convert, List<PrePersistConfigurationTransformation> transformations) {

    return new PrePersistConfigurationTransformer(
        convert, transformations);
  }
}
