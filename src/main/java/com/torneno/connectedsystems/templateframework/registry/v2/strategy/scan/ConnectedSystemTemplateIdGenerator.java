/*
 * Functional interface that maps a connected system template class to its TemplateId, so an
 * implementation can be given as a lambda.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.scan;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

/**
 * Generates {@link TemplateId} objects for {@link ConnectedSystemTemplate} objects
 */
@FunctionalInterface
public interface ConnectedSystemTemplateIdGenerator {
  public TemplateId generate(Class<? extends ConnectedSystemTemplate> cst);
}
