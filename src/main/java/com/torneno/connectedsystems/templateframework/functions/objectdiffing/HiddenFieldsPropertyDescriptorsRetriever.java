package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class HiddenFieldsPropertyDescriptorsRetriever {

  private HiddenFieldsPropertyDescriptorsRetriever() {}

  /**
   * Retrieves and maps keys of the hidden fields, in a format to be used by diffing.
   *
   * @param types Map of types looked up in configuration descriptor
   * @return Hidden field keys found in types Map
   */
  static Map<String, Set<String>> getHiddenFieldsKeyPairs(final Map<String, LocalTypeDescriptor> types) {
    Map<String, Set<String>> hiddenListKeyPairs = new HashMap<>();
    for (LocalTypeDescriptor localTypeDescriptor : types.values()) {
      String parentTypeName = localTypeDescriptor.getName();

      for (PropertyDescriptor innerPropertyDescriptor : localTypeDescriptor.getProperties()) {
        if (innerPropertyDescriptor.isHidden()) {
          hiddenListKeyPairs.computeIfAbsent(parentTypeName, k -> new HashSet<>()).add(innerPropertyDescriptor.getKey());
        }
      }
    }
    return hiddenListKeyPairs;
  }
}
