// Stand-in for the platform: the configuration of object reference binding: the binder and the
// reference function it answers.
package com.torneno.ix.binding;

import com.torneno.common.config.TalsatraLegacyServicesSpringConfig;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.ix.functions.ReferenceFunction;
import com.torneno.suiteapi.content.ContentService;

import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(TalsatraLegacyServicesSpringConfig.class)
public class BindingSpringConfig {
  @Bean
  public BinderFacade binderFacade(ContentService contentService) {
    return new BinderFacade(contentService);
  }

  @Bean
  public FunctionSupplier referenceFunctions(BinderFacade binderFacade) {
    return new FunctionSupplier(Map.of(ReferenceFunction.FN_ID, new ReferenceFunction(binderFacade)));
  }
}
