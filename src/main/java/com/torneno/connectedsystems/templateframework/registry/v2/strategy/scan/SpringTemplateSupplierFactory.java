/*
 * Supplies template instances from Spring. Each supplier call builds a short-lived child context
 * whose parent is the given context. It registers the template class there when the parent has no
 * bean under the template id, refreshes the context and returns that bean. The parent must be
 * non-null, but this is checked only when a supplier is invoked, not at construction.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import java.util.function.Supplier;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * This factory creates a "hierarchical" context for spring and serves up the connected system beans out of the child context.
 */
public class SpringTemplateSupplierFactory implements TemplateSupplierFactory {
  private final GenericApplicationContext applicationContext;

  public SpringTemplateSupplierFactory(GenericApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }
  @Override
  public <T> Supplier<T> getTemplateSupplier(String templateId, Class<?> clazz) {
    return () -> {
      // The child context is closed by try-with-resources as soon as the bean is fetched, so every
      // get() pays for creating and refreshing a whole context.
      try (GenericApplicationContext context = new AnnotationConfigApplicationContext()) {
        context.setParent(applicationContext);
        ensureBeanRegistered(context, templateId, clazz);
        context.refresh();
        return getBean(context, templateId);
      }
    };
  }

  @SuppressWarnings("unchecked") // getBean of spring framework
  private <T> T getBean(GenericApplicationContext context, String templateId) {
    // The cast is unchecked, so a bean of the wrong type surfaces as a ClassCastException where
    // the caller uses it.
    return (T) context.getBean(templateId);
  }

  private void ensureBeanRegistered(GenericApplicationContext context, String templateId, Class<?> clazz) {
    if (applicationContext == null) {
      throw new IllegalStateException("Application Context parent cannot be null");
    } else if (!applicationContext.containsBean(templateId)) {
      registerBean(context, clazz, templateId);
    }
  }

  private void registerBean(GenericApplicationContext context, Class<?> clazz, String beanName) {
    GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
    beanDefinition.setBeanClass(clazz);
    // Prototype scope makes the child create a new instance on each request rather than reuse one.
    beanDefinition.setScope(ConfigurableBeanFactory.SCOPE_PROTOTYPE);

    context.registerBeanDefinition(beanName, beanDefinition);
  }
}
