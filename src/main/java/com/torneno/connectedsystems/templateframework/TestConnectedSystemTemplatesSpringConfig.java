/*
 * Declares one Optional bean per test connected-system template, each built through
 * getOptionalTestTemplate. That helper passes the template's constructor and the CSTF test toggle
 * to a shared utility, which decides the bean's value. The toggle service is field-injected and
 * read when each bean method runs, so for these singleton beans the value is fixed at context
 * startup.
 */
package com.torneno.connectedsystems.templateframework;

import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.test.FieldValidationsTestConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.test.NFTConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.test.ProcessModelNodeTestConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.test.TestConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.test.TestExpressionSaveabilityTemplate;
import com.torneno.connectedsystems.templateframework.templates.test.TestListGridTemplate;
import com.torneno.connectedsystems.templateframework.templates.test.TestLocalTypeGridTemplate;

import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TestConnectedSystemTemplatesSpringConfig {
  @Autowired
  private ConnectedSystemFeatureToggles featureToggles;

  /**
   * Every bean here shares the type Optional<LegacyConnectedSystemTemplate>, so consumers must
   * inject them by name or as a collection rather than by type alone.
   */
  @Bean
  public Optional<LegacyConnectedSystemTemplate> testConnectedSystemTemplate() {
    return getOptionalTestTemplate(TestConnectedSystemTemplate::new);
  }

  @Bean
  public Optional<LegacyConnectedSystemTemplate> nftConnectedSystemTemplate() {
    return getOptionalTestTemplate(NFTConnectedSystemTemplate::new);
  }

  @Bean
  public Optional<LegacyConnectedSystemTemplate> testLocalTypeGridTemplate() {
    return getOptionalTestTemplate(TestLocalTypeGridTemplate::new);
  }

  @Bean
  public Optional<LegacyConnectedSystemTemplate> processModelNodeTestConnectedSystemTemplate() {
    return getOptionalTestTemplate(ProcessModelNodeTestConnectedSystemTemplate::new);
  }

  @Bean
  public Optional<LegacyConnectedSystemTemplate> fieldValidationsTestConnectedSystemTemplate() {
    return getOptionalTestTemplate(FieldValidationsTestConnectedSystemTemplate::new);
  }

  @Bean
  public Optional<LegacyConnectedSystemTemplate> testExpressionSaveabilityTemplate() {
    return getOptionalTestTemplate(TestExpressionSaveabilityTemplate::new);
  }

  @Bean
  public Optional<LegacyConnectedSystemTemplate> testListGridTemplate() {
    return getOptionalTestTemplate(TestListGridTemplate::new);
  }

  /**
   * Takes a constructor reference rather than an instance so the utility can leave the template
   * unbuilt; it receives both the supplier and isCstfTestEnabled() and returns the result
   * unchanged.
   */
  private Optional<LegacyConnectedSystemTemplate> getOptionalTestTemplate(Supplier<LegacyConnectedSystemTemplate> constructor) {
    return ConnectedSystemTemplateSpringUtils.getOptionalTemplate(constructor, featureToggles.isCstfTestEnabled());
  }
}
