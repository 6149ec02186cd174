package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import java.util.function.Supplier;

/**
 * A factory class for instantiating {@link ConnectedSystemTemplate} objects using a no-arg constructor.  This factory
 * will throw exceptions if the templates provided do not have a no-arg constructor reachable.
 */
public class NoArgTemplateSupplierFactory implements TemplateSupplierFactory {

  @Override
  public <T> Supplier<T> getTemplateSupplier(String templateId, Class<?> clazz) {
    // Each get() creates a new instance. The cast to T is unchecked, so a mismatched type surfaces
    // only where the caller uses the result.
    return () -> {
      try {
        return (T) clazz.newInstance();
      } catch (IllegalAccessException | InstantiationException e) {
        // Wrapped as unchecked because Supplier.get cannot throw checked exceptions.
        throw new RuntimeException(e);
      }
    };
  }
}
