/*
 * Unchecked error whose message names a template class and says it needs an @TemplateId
 * annotation.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

public class TemplateIdMissingException extends RuntimeException {
  public TemplateIdMissingException(Class<?> clazz) {
    super("Template " + clazz.getName() + " must have an ID specified via the @TemplateId annotation");
  }
}
