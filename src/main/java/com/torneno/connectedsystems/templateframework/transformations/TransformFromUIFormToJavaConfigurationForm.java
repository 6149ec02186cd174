/*
 * Turns UI-form Talsatra values into SDK objects: a ConfigurationDescriptor, a single
 * PropertyDescriptor, or a map from state keys to PropertyState. Each method serializes the value
 * to JSON and then deserializes it. The descriptor and state paths also pass the JSON to the size
 * logger. Failures come out as unchecked RuntimeExceptions.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.transformations.serialization.JacksonSerializer;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.portable.Value;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Turns UI-form Talsatra values into SDK objects with a JSON round trip. The value is serialized
 * with the JacksonSerializer and the JSON is deserialized into the target class.
 */
public final class TransformFromUIFormToJavaConfigurationForm {

  private final JacksonSerializer serializer;
  /**
   * Receives the JSON of each descriptor and state conversion. Property descriptor conversions are
   * not logged.
   */
  private ConfigurationDescriptorSizeLogger configurationDescriptorSizeLogger;

  public TransformFromUIFormToJavaConfigurationForm(JacksonSerializer jacksonSerializer, ConfigurationDescriptorSizeLogger configurationDescriptorSizeLogger) {
    this.serializer = jacksonSerializer;
    this.configurationDescriptorSizeLogger = configurationDescriptorSizeLogger;
  }

  public ConfigurationDescriptor convertConfigurationDescriptor(Value configurationDescriptorInUIForm){
    try {
      String json = serializer.serialize(configurationDescriptorInUIForm);
      // The size is logged before deserializing, so it is still recorded when deserialization
      // fails.
      configurationDescriptorSizeLogger.logConfigurationDescriptorSize(json);
      ConfigurationDescriptor cd = serializer.deserialize(json, ConfigurationDescriptor.class);
      return cd;

    } catch (IOException ex) {
      // The IOException is rewrapped as unchecked, so callers do not have to declare it.
      throw new RuntimeException(ex);
    }
  }

  public PropertyDescriptor convertPropertyDescriptor(Value propertyDescriptor){
    try {
      String json = serializer.serialize(propertyDescriptor);
      PropertyDescriptor cd = serializer.deserialize(json, PropertyDescriptor.class);
      return cd;

    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public Map<String, PropertyState> convertState(AbstractTalsatraMap<? extends Value> stateInUIForm) {
    if (stateInUIForm == null) {
      // A null state returns the shared immutable empty map without touching the serializer, so
      // callers must not add entries to it.
      return Collections.EMPTY_MAP;
    }
    try {
      String json = serializer.serialize(stateInUIForm);
      configurationDescriptorSizeLogger.logConfigurationDescriptorSize(json);

      // Tell Jackson the full map type so the values are deserialized as PropertyState.
      final MapType mapType = TypeFactory.defaultInstance().constructMapType(Map.class, String.class, PropertyState.class);
      Map<String, PropertyState> configDescriptor = serializer.deserialize(json, mapType);
      return configDescriptor;
    } catch (Exception ex) {
      // This catches every Exception, not only IOException, so a runtime error from the serializer
      // is wrapped in a second RuntimeException.
      throw new RuntimeException(ex);
    }
  }

}
