package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * SystemType is an enumeration of the types that are built into the SDK.
 * System types have default values associated with them that are defined in
 * {@code defaultValue}.
 */
public enum SystemType {
  STRING(""),
  ENCRYPTED(""),
  BOOLEAN(false),
  EXPRESSION(""),
  PARAGRAPH(""),
  TALSATRA_VALUE(""),
  /**
   * Numeric and document types start with a null value.
   */
  INTEGER(null),
  DOUBLE(null),
  DOCUMENT(null),
  FOLDER(null),
  DOCUMENT_OUTPUT(null);

  /**
   * Keyed by constant name. isSystemType upper-cases its input, so "string" also matches.
   */
  private static final Map<String, SystemType> cache = Arrays.stream(SystemType.values()).collect(Collectors.toMap(e -> e.toString(), e -> e));

  private final Object defaultValue;

  SystemType(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  static boolean isSystemType(String typeRef) {
    // Null or empty input is rejected before the lookup.
    Guard.checkNotNullOrEmpty("typeRef", typeRef);

    return cache.containsKey(typeRef.toUpperCase());
  }

  public Object getDefault() {
    return defaultValue;
  }
}
