// Stand-in for the platform: the Spring configuration of object binding (the binder and the
// reference function of the expression engine).
package com.torneno.ix.binding;

import com.google.common.collect.ImmutableMap;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.ix.functions.ReferenceFunction;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.UserService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BindingSpringConfig {

  @Bean
  public BinderFacade binderFacade(ContentService contentService) {
    return new BinderFacade(contentService);
  }

  @Bean
  public UserService userService() {
    return new UserService();
  }

  @Bean
  public FunctionSupplier bindingFunctions(BinderFacade binderFacade) {
    return new FunctionSupplier(ImmutableMap.of(ReferenceFunction.FN_ID, new ReferenceFunction(binderFacade)));
  }
}
