/*
 * Resolves a property path against a configuration descriptor. It starts at the root state's local
 * type, follows each named property, and moves to that property's local or list-item type.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

import java.util.Map;
import java.util.Optional;

public final class VisitorUtils {
  private VisitorUtils() {}

  public static PropertyDescriptor getPropertyDescriptorAtPath(ConfigurationDescriptor configurationDescriptor, PropertyPath path) {
    TypeReference rootTypeRef = configurationDescriptor.getRootState().getType();
    Map<String, LocalTypeDescriptor> types = configurationDescriptor.getTypes();
    LocalTypeDescriptor currentLocalType = types.get(rootTypeRef.getUnqualifiedTypeName());
    PropertyDescriptor currProperty = null;
    for (Object segment : path) {
      // Non-string segments, such as list indexes, are skipped, since the current type already
      // points at the list's item type.
      if (segment instanceof String) {
        Optional<PropertyDescriptor> property = currentLocalType.getProperty((String) segment);
        if (!property.isPresent()) {
          // An unknown name at any depth gives null, not the last matched descriptor.
          return null;
        }
        currProperty = property.get();
        TypeReference currType = currProperty.getTypeRef();
        // A property that is neither local nor list leaves the current type unchanged, so a later
        // name is looked up on the parent type.
        if (currType.isLocalType()) {
          currentLocalType = types.get(currType.getUnqualifiedTypeName());
        } else if (currType.isListType()) {
          currentLocalType = getListType(types, currType);
        }
      }
    }
    // An empty path returns null.
    return currProperty;
  }

  private static LocalTypeDescriptor getListType(Map<String, LocalTypeDescriptor> types,
      TypeReference currType) {
    TypeReference listItemType = currType.getListItemType();
    return types.get(listItemType.getUnqualifiedTypeName());
  }
}
