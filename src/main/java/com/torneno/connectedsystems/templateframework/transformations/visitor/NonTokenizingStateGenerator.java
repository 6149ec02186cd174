package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

import java.util.Collection;

/**
 * A StateGenerator that uses an empty string as the default value of expression properties.
 */
public class NonTokenizingStateGenerator extends StateGenerator {

  public NonTokenizingStateGenerator(Collection<LocalTypeDescriptor> localTypeDescriptors) {
    super(localTypeDescriptors);
  }

  /**
   * @param localTypes      a variable number of local-type descriptors used to generate state
   */
  public NonTokenizingStateGenerator(LocalTypeDescriptor... localTypes) {
    super(localTypes);
  }

  @Override
  protected Object generateDefaultValue(TypeReference typeRef, int level) {
    // Only the EXPRESSION system type defaults to an empty string. Every other type, at any level,
    // gets the StateGenerator default.
    if (typeRef.isSystemType() && typeRef.toSystemType().equals(SystemType.EXPRESSION)) {
      return "";
    }
    return super.generateDefaultValue(typeRef, level);
  }
}
