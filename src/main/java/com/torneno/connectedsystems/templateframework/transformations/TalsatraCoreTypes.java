/*
 * Maps core expression types to SDK system types. Five primitive types are matched directly by
 * equality, and any other type is looked up in the registry's TypeSupport. tryMapToCstfSystemType
 * reports no mapping as an empty Optional, and toCstfSystemType turns that into an exception.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.torneno.core.expr.portable.Type;

import java.util.Optional;

public final class TalsatraCoreTypes {
  private final TypeRegistry typeRegistry;

  /**
   * Package-private, so instances come only from this package, such as the static field on
   * Convert.
   */
  TalsatraCoreTypes(TypeRegistry typeRegistry) {
    this.typeRegistry = typeRegistry;
  }

  public SystemType toCstfSystemType(Type coreType) {
    Optional<SystemType> maybeSystemType = tryMapToCstfSystemType(coreType);
    if (!maybeSystemType.isPresent()) {
      // The message embeds the type's string form, for example "Cannot convert 'X' to a CSTF
      // SystemType." for a type printing as X.
      throw new IllegalArgumentException("Cannot convert '" + coreType + "' to a CSTF SystemType.");
    }

    return maybeSystemType.get();
  }

  public Optional<SystemType> tryMapToCstfSystemType(Type coreType) {
    SystemType systemType;

    if(Type.STRING.equals(coreType)) {
      systemType = SystemType.STRING;
    } else if(Type.INTEGER.equals(coreType)) {
      systemType = SystemType.INTEGER;
    } else if (Type.DOUBLE.equals(coreType)) {
      systemType = SystemType.DOUBLE;
    } else if(Type.BOOLEAN.equals(coreType)) {
      systemType = SystemType.BOOLEAN;
    } else if (Type.EXPRESSION.equals(coreType)) {
      systemType = SystemType.EXPRESSION;
    } else {
      // Both a missing TypeSupport and one whose getSystemType returns null give null here, and so
      // an empty result.
      Optional<TypeSupport> optionalTypeSupport = typeRegistry.getTypeSupport(coreType);
      systemType = optionalTypeSupport.map(TypeSupport::getSystemType).orElse(null);
    }

    return Optional.ofNullable(systemType);
  }

}
