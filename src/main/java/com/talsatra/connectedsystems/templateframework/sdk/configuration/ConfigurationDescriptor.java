package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of a connected system or integration: the local types its properties are
 * described by, keyed by name, and its state, whose entry "root" holds the root property state.
 * For an integration it also names the connected system template its connected system uses.
 */
public final class ConfigurationDescriptor {

  static final String ROOT_STATE_KEY = "root";

  private Map<String, LocalTypeDescriptor> types;
  private Map<String, PropertyState> state;
  private String connectedSystemTemplateKey;

  private ConfigurationDescriptor() {
    this.types = new LinkedHashMap<>();
    this.state = new LinkedHashMap<>();
  }

  private ConfigurationDescriptor(ConfigurationDescriptorBuilder builder) {
    this.types = new LinkedHashMap<>(builder.types);
    this.state = new LinkedHashMap<>(builder.state);
    this.connectedSystemTemplateKey = builder.connectedSystemTemplateKey;
  }

  public static ConfigurationDescriptorBuilder builder() {
    return new ConfigurationDescriptorBuilder();
  }

  /**
   * @return a builder holding this descriptor's types, state and key
   */
  public ConfigurationDescriptorBuilder toBuilder() {
    ConfigurationDescriptorBuilder builder = new ConfigurationDescriptorBuilder();
    builder.types.putAll(types);
    builder.state.putAll(state);
    builder.connectedSystemTemplateKey = connectedSystemTemplateKey;
    return builder;
  }

  public Map<String, LocalTypeDescriptor> getTypes() {
    return types;
  }

  public Map<String, PropertyState> getState() {
    return state;
  }

  public PropertyState getRootState() {
    return state.get(ROOT_STATE_KEY);
  }

  public String getConnectedSystemTemplateKey() {
    return connectedSystemTemplateKey;
  }

  public static class ConfigurationDescriptorBuilder {
    private final Map<String, LocalTypeDescriptor> types = new LinkedHashMap<>();
    private final Map<String, PropertyState> state = new LinkedHashMap<>();
    private String connectedSystemTemplateKey;

    /**
     * Adds the type, replacing any type of the same name.
     */
    public ConfigurationDescriptorBuilder withType(LocalTypeDescriptor type) {
      types.put(type.getName(), type);
      return this;
    }

    public ConfigurationDescriptorBuilder withTypes(LocalTypeDescriptor... types) {
      return withTypes(Arrays.asList(types));
    }

    public ConfigurationDescriptorBuilder withTypes(Collection<LocalTypeDescriptor> types) {
      types.forEach(this::withType);
      return this;
    }

    /**
     * Sets the root state.
     */
    public ConfigurationDescriptorBuilder withState(PropertyState rootState) {
      state.put(ROOT_STATE_KEY, rootState);
      return this;
    }

    public ConfigurationDescriptorBuilder withConnectedSystemTemplateKey(String connectedSystemTemplateKey) {
      this.connectedSystemTemplateKey = connectedSystemTemplateKey;
      return this;
    }

    public ConfigurationDescriptor build() {
      return new ConfigurationDescriptor(this);
    }
  }
}
