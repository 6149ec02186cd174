// Stand-in for the platform: the values an import customization file gives to the customizable
// fields of one design object.
package com.torneno.ix;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ParameterizedImportProperties<T> {
  private final Map<ParameterizedPropertyKey, T> properties;
  private final Type type;
  private final String uuid;

  public ParameterizedImportProperties(Map<ParameterizedPropertyKey, T> properties, Type type, String uuid) {
    this.properties = new LinkedHashMap<>(properties);
    this.type = type;
    this.uuid = uuid;
  }

  public Type getType() {
    return type;
  }

  public String getUuid() {
    return uuid;
  }

  /** The value given to the field of this object, if the file names it. */
  public Optional<T> get(String fieldName) {
    return Optional.ofNullable(properties.get(ParameterizedPropertyKey.of(type, uuid, fieldName)));
  }

  public Map<ParameterizedPropertyKey, T> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  /** The path of a field below the object ("sharedConfigParameters.authDetails.username" gives authDetails, username). */
  public static String[] fieldPathToValues(String fieldPath) {
    String[] parts = fieldPath.split("\\.");
    return Arrays.copyOfRange(parts, 1, parts.length);
  }
}
