package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import java.util.function.Supplier;

/**
 * A lambda can serve here. TemplateDescriptorFactoryBase calls it on every get() of the suppliers
 * it builds, not once per descriptor.
 */
@FunctionalInterface
public interface TemplateSupplierFactory {
  /**
   * Creates a supplier that supplies the template class with the specified id
   * @param templateId            The ID of the template
   * @param templateClass         The class of the template
   * @param <T>                   The type of the template
   * @return                      A supplier that supplies the template
   */
  <T> Supplier<T> getTemplateSupplier(String templateId, Class<?> templateClass);
}
