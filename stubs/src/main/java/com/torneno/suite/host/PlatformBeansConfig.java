// Stand-in for the platform: the platform's own beans that the project's configurations expect
// the surrounding context to hold.
package com.torneno.suite.host;

import com.torneno.core.configuration.FeatureToggles;
import com.torneno.core.expr.IntegrationDesignerRules;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.SpecialFunctionSupplier;
import com.torneno.core.expr.reaction.ReactionFunction;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PlatformBeansConfig {
  @Bean
  public FeatureToggles featureToggles() {
    return new FeatureToggles();
  }

  /** The integration designer's rules that the project's HTTP integration expressions call. */
  @Bean
  public FunctionSupplier integrationDesignerRules() {
    return IntegrationDesignerRules.functions();
  }

  @Bean
  public SpecialFunctionSupplier integrationDesignerHttpRules(ObjectProvider<ReactionFunction> reactions) {
    return IntegrationDesignerRules.httpRules(() -> reactions.stream()
        .filter(r -> "system.integration.httpWrite".equals(r.getKey())).findFirst().orElseThrow());
  }
}
