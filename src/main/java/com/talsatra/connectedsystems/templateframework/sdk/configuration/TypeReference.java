/*
 * Wraps a single type-reference string and classifies it by its form: a system type name, a local
 * type under the "#/types/" prefix, or a list type starting with "LIST`". Factories build
 * references from enum values or descriptors, and parse accepts only strings matching one of the
 * three forms. Equality and hashing use the raw string, so references compare by exact text.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Arrays;
import java.util.List;

/**
 * A type reference refers to a system type, a local type or a list type.
 * Local types must be prefixed with a specific string in order to be identifiable by the framework.
 */
public final class TypeReference {

  /**
   * For example, "#/types/Address" refers to the local type named Address.
   */
  public static final String TYPE_REF_STEM = "#/types/";
  private final String typeRefValue;

  private TypeReference(String typeRefValue) {
    this.typeRefValue = typeRefValue;
  }

  public static TypeReference from(SystemType type) {
    Guard.checkNotNull("type", type);
    return new TypeReference(type.toString());
  }

  public static TypeReference from(LocalTypeDescriptor localTypeDescriptor) {
    Guard.checkNotNull("localTypeDescriptor", localTypeDescriptor);
    return new TypeReference(TYPE_REF_STEM + localTypeDescriptor.getName());
  }

  public static TypeReference from(ListTypeDescriptor listTypeDescriptor) {
    Guard.checkNotNull("listTypeDescriptor", listTypeDescriptor);
    // List references use the descriptor's name unchanged, with no prefix.
    return new TypeReference(listTypeDescriptor.getName());
  }

  /**
   * Throws IllegalArgumentException for null, empty or unrecognized text; for list types only the
   * prefix is checked here.
   */
  public static TypeReference parse(String typeName) {
    if (isValidTypeRef(typeName)) {
      return new TypeReference(typeName);
    } else {
      throw new IllegalArgumentException(String.format("'%s' is not a valid type name.", typeName));
    }
  }

  public boolean isSystemType() {
    return SystemType.isSystemType(typeRefValue);
  }

  /**
   * Matches enum names ignoring case, so "string" gives STRING; a reference that is not a system
   * type throws RuntimeException.
   */
  public SystemType toSystemType() {
    if (isSystemType()) {
      for (SystemType type : SystemType.values()) {
        if (type.name().equalsIgnoreCase(typeRefValue)) {
          return type;
        }
      }
      return SystemType.valueOf(typeRefValue);
    } else {
      throw new RuntimeException("TypeReference \"" + typeRefValue + "\" is not a system type.");
    }
  }

  public boolean isLocalType() {
    return isLocalType(typeRefValue);
  }

  public boolean isListType() {
    return isListType(typeRefValue);
  }

  public List<TypeReference> getGenericTypeArguments() {
    return getGenericTypeArguments(this);
  }

  /**
   * @return the type of the items of this list type, for example STRING for "LIST`STRING"
   */
  public TypeReference getListItemType() {
    // A list type yields exactly one argument; a non-list reference throws
    // IllegalArgumentException.
    return getGenericTypeArguments().get(0);
  }

  /**
   * Local types lose their prefix, so "#/types/Address" gives "Address"; system and list
   * references come back unchanged.
   */
  public String getUnqualifiedTypeName() {
    if (isLocalType()) {
      return typeRefValue.substring(TYPE_REF_STEM.length());
    }
    if (isSystemType()) {
      return typeRefValue;
    }
    if (isListType()) {
      return typeRefValue;
    }
    throw new UnsupportedOperationException(String.format("cannot get an unqualified name for the CSTF type '%s'", typeRefValue));
  }

  @Override
  public String toString() {
    return typeRefValue;
  }

  @Override
  public int hashCode() {
    return typeRefValue.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof TypeReference)) {
      return false;
    }
    TypeReference otherTypeRef = (TypeReference) other;

    return typeRefValue.equals(otherTypeRef.typeRefValue);
  }

  /**
   * Compares the text with the enum name, case-sensitively; this overload is picked only when the
   * argument's static type is SystemType.
   */
  public boolean equals(SystemType systemType) {
    return typeRefValue.toString().equals(systemType.toString());
  }

  private static boolean isValidTypeRef(String value) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    return isLocalType(value) || isSystemType(value) || isListType(value);
  }

  private static boolean isSystemType(String typeRef) {
    return SystemType.isSystemType(typeRef);
  }

  private static boolean isLocalType(String typeRef) {
    // Requires at least one character after the prefix, so "#/types/" alone is not a local type.
    return typeRef.startsWith(TYPE_REF_STEM) && typeRef.length() > TYPE_REF_STEM.length();
  }

  private static boolean isListType(String typeRef) {
    return typeRef.startsWith("LIST`");
  }

  private static List<TypeReference> getGenericTypeArguments(TypeReference typeRef) {
    if (!typeRef.isListType()) {
      throw new IllegalArgumentException(String.format("'%s' is not a generic type.", typeRef.toString()));
    }
    String typeName = typeRef.toString();

    // The item type is everything after the first backtick: "LIST`LIST`STRING" gives
    // "LIST`STRING", which parses as a list type in turn; parse errors propagate as
    // IllegalArgumentException.
    int backtickIndex = typeName.indexOf('`');
    String genericTypeRefString = typeName.substring(backtickIndex + 1);

    TypeReference genericTypeRef = TypeReference.parse(genericTypeRefString);

    return Arrays.asList(genericTypeRef);
  }
}
