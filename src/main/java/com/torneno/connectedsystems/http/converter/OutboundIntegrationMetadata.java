package com.torneno.connectedsystems.http.converter;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

/**
 * Immutable class representing metadata for an Outbound Integration.
 */
public final class OutboundIntegrationMetadata {
  private final String uuid;
  private final String name;
  private final boolean isRequestResponseLoggingEnabled;

  /**
   * Constructor.
   * @param uuid The instance UUID of the Integration.
   * @param name The name of the Integration.
   * @param isRequestResponseLoggingEnabled A boolean indicating whether
   * request and response logging is enabled on the Integration.
   */
  public OutboundIntegrationMetadata(
      final String uuid,
      final String name,
      final boolean isRequestResponseLoggingEnabled
  ) {
    this.uuid = uuid;
    this.name = name;
    this.isRequestResponseLoggingEnabled = isRequestResponseLoggingEnabled;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public boolean isRequestResponseLoggingEnabled() {
    return isRequestResponseLoggingEnabled;
  }

  /**
   * Serializes itself to a sail representation.
   * @return The sail representation - a {@link Dictionary} {@link Value}.
   */
  public Value<Dictionary> toSail() {
    // The logging flag is written as an integer constant. fromSail reads it back with an Integer
    // cast, so the two must stay in step.
    return FluentDictionary
        .create()
        .put("uuid", Type.STRING.valueOf(uuid))
        .put("name", Type.STRING.valueOf(name))
        .put("isRequestResponseLoggingEnabled",
            Type.BOOLEAN.valueOf(isRequestResponseLoggingEnabled
                ? Constants.BOOLEAN_TRUE
                : Constants.BOOLEAN_FALSE))
        .toValue();
  }

  /**
   * Creates an instance of itself from a sail dictionary object representing
   * outbound integration metadata.
   * @param metadata The metadata Dictionary Value.
   * @return The converted instance.
   */
  public static OutboundIntegrationMetadata fromSail(final Value<Dictionary> metadata) {
    // A null value, a null-valued input or a non-dictionary input gives empty uuid and name with
    // logging off, instead of throwing.
    if (metadata == null || metadata.isNull() || !metadata.getType().equals(Type.DICTIONARY)) {
      return new OutboundIntegrationMetadata("", "", false);
    } else {
      final Dictionary value = metadata.getValue();
      // Read as an Integer to match toSail. A missing key gives null, which counts as disabled.
      final Integer isRequestResponseEnabled =
          (Integer) value.getAtKey("isRequestResponseLoggingEnabled");
      // Unlike the fallback above, uuid and name are null here if their keys are absent.
      return new OutboundIntegrationMetadata(
          (String) value.getAtKey("uuid"),
          (String) value.getAtKey("name"),
          Constants.BOOLEAN_TRUE.equals(isRequestResponseEnabled));
    }
  }
}
