package com.talsatra.connectedsystems.simplified.sdk.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration seen as one flat group of properties: the properties of the root type and
 * their values, read and written by key. It wraps the root state of a
 * {@link ConfigurationDescriptor} and turns back into one with {@link #toConfiguration()}.
 */
public final class SimpleConfiguration {

  static final String ROOT_TYPE_NAME = "RootType";

  private final Map<String, LocalTypeDescriptor> localTypes;
  private final String connectedSystemTemplateKey;
  private Map<String, LocalTypeDescriptor> types;
  private LocalTypeDescriptor rootType;
  private PropertyState rootState;

  private SimpleConfiguration(ConfigurationDescriptor configurationDescriptor,
      Map<String, LocalTypeDescriptor> localTypes, ExecutionContext executionContext) {
    this.localTypes = localTypes == null ? Collections.emptyMap() : localTypes;
    PropertyState existingRootState = configurationDescriptor == null ? null : configurationDescriptor.getRootState();
    if (existingRootState == null) {
      this.connectedSystemTemplateKey = configurationDescriptor == null ? null : configurationDescriptor.getConnectedSystemTemplateKey();
      this.types = new LinkedHashMap<>();
      this.rootType = LocalTypeDescriptor.builder().name(ROOT_TYPE_NAME).build();
      this.types.put(ROOT_TYPE_NAME, rootType);
      this.rootState = new StateGenerator(rootType).generateDefaultState(rootType);
    } else {
      this.connectedSystemTemplateKey = configurationDescriptor.getConnectedSystemTemplateKey();
      this.types = new LinkedHashMap<>(configurationDescriptor.getTypes());
      this.rootType = types.get(existingRootState.getType().getUnqualifiedTypeName());
      this.rootState = existingRootState;
    }
  }

  /**
   * @param configurationDescriptor the configuration to wrap; null gives an empty configuration
   * @param localTypes              local types known besides those of the descriptor (those a
   *                                template registered); may be null
   * @param executionContext        the context of the call; may be null, the configuration
   *                                itself does not read it
   */
  public static SimpleConfiguration from(ConfigurationDescriptor configurationDescriptor,
      Map<String, LocalTypeDescriptor> localTypes, ExecutionContext executionContext) {
    return new SimpleConfiguration(configurationDescriptor, localTypes, executionContext);
  }

  /**
   * Makes the given properties the properties of the root type, in this order. Values of
   * properties that keep their key and type are kept; the others get their default value.
   */
  public SimpleConfiguration setProperties(PropertyDescriptor... properties) {
    rootType = LocalTypeDescriptor.builder().name(rootType.getName()).properties(properties).build();
    Map<String, LocalTypeDescriptor> knownTypes = new LinkedHashMap<>(types);
    knownTypes.putAll(localTypes);
    knownTypes.put(rootType.getName(), rootType);
    types = new LinkedHashMap<>();
    addReachableTypes(TypeReference.from(rootType), knownTypes);
    // The types the template registered stay with the configuration too (a response type, say).
    localTypes.values().forEach(type -> addReachableTypes(TypeReference.from(type), knownTypes));
    rootState = new StateGenerator(types.values()).generateFromExistingState(rootType, rootState);
    return this;
  }

  private void addReachableTypes(TypeReference typeReference, Map<String, LocalTypeDescriptor> knownTypes) {
    if (typeReference.isListType()) {
      addReachableTypes(typeReference.getListItemType(), knownTypes);
    } else if (typeReference.isLocalType() && !types.containsKey(typeReference.getUnqualifiedTypeName())) {
      LocalTypeDescriptor type = knownTypes.get(typeReference.getUnqualifiedTypeName());
      if (type == null) {
        throw new IllegalStateException("Local type '" + typeReference.getUnqualifiedTypeName() + "' is not known");
      }
      types.put(type.getName(), type);
      type.getProperties().forEach(property -> addReachableTypes(property.getTypeRef(), knownTypes));
    }
  }

  /**
   * @return the property of the root type with this key, or null
   */
  public PropertyDescriptor<?> getProperty(String key) {
    return rootType.getProperty(key).orElse(null);
  }

  /**
   * @return the properties of the root type
   */
  @SuppressWarnings("unchecked")
  public <T extends PropertyDescriptor<?>> List<T> getProperties() {
    return (List) rootType.getProperties();
  }

  /**
   * @return the local types, keyed by name, the root type among them
   */
  public Map<String, LocalTypeDescriptor> getTypes() {
    return types;
  }

  /**
   * @return the value of the root type's property with this key
   */
  public <T> T getValue(String key) {
    return rootState.getValueAtPath(new PropertyPath(key));
  }

  public SimpleConfiguration setValue(String key, Object value) {
    // A property not (yet) in the configuration has no value to set.
    if (rootState.getPropertyStateAtPath(new PropertyPath(key)) != null) {
      rootState.setValueAtPath(new PropertyPath(key), value);
    }
    return this;
  }

  /**
   * Sets the errors shown on the configuration as a whole.
   */
  public SimpleConfiguration setErrors(List<String> errors) {
    rootState.setErrors(errors);
    return this;
  }

  public SimpleConfiguration setErrors(String key, List<String> errors) {
    return setErrors(new PropertyPath(key), errors);
  }

  public SimpleConfiguration setErrors(PropertyPath path, List<String> errors) {
    // A property not (yet) in the configuration has no errors to set.
    if (rootState.getPropertyStateAtPath(path) != null) {
      rootState.setErrorsAtPath(path, errors);
    }
    return this;
  }

  /**
   * @return a configuration descriptor holding the types and the root state
   */
  public ConfigurationDescriptor toConfiguration() {
    return ConfigurationDescriptor.builder()
        .withTypes(types.values())
        .withState(rootState)
        .withConnectedSystemTemplateKey(connectedSystemTemplateKey)
        .build();
  }
}
