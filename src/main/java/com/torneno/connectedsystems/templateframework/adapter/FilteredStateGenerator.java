/*
 * Customizes the SDK StateGenerator used when a property state is rebuilt after properties are
 * filtered out. It keeps every property key of a type, and gives expression-typed properties an
 * empty string instead of the base generator's default value.
 */
package com.torneno.connectedsystems.templateframework.adapter;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FilteredStateGenerator extends StateGenerator {
  public FilteredStateGenerator(Collection<LocalTypeDescriptor> localTypeDescriptors) {
    super(localTypeDescriptors);
  }

  /**
   * The old state map is ignored; returning a fresh HashSet lets the caller modify the set without
   * touching the descriptor's key collection.
   */
  protected Set<String> getStateKeysToMaintain(LocalTypeDescriptor localTypeDescriptor, Map<String, Object> oldStateMap) {
    // We will always maintain all property keys for LegacyConnectedSystemTemplate
    return new HashSet<>(localTypeDescriptor.getPropertyKeys());
  }

  @Override
  protected Object generateDefaultValue(TypeReference typeReference, int depth) {
    // isSystemType is checked first so toSystemType is only consulted for system types; other
    // references, and system types other than EXPRESSION, fall through to the base default with
    // the same depth.
    if (typeReference.isSystemType() && typeReference.toSystemType().equals(SystemType.EXPRESSION)) {
      return "";
    }
    return super.generateDefaultValue(typeReference, depth);
  }
}
