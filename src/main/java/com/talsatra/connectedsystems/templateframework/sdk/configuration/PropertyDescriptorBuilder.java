package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a {@link PropertyDescriptor}. Every setting is kept in the map {@code data} under the
 * name the descriptor is serialized with; the framework reads and writes that map directly.
 * Enum settings and the type are kept as their names.
 */
public abstract class PropertyDescriptorBuilder<B extends PropertyDescriptorBuilder<B>> {

  protected Map<String, Object> data = new LinkedHashMap<>();

  protected PropertyDescriptorBuilder() {
    data.put(PropertyDescriptor.KEY, null);
    data.put(PropertyDescriptor.LABEL, null);
    data.put(PropertyDescriptor.DESCRIPTION, null);
    data.put(PropertyDescriptor.INSTRUCTION_TEXT, null);
    data.put(PropertyDescriptor.PLACEHOLDER, null);
    data.put(PropertyDescriptor.TYPE, null);
    data.put(PropertyDescriptor.REFRESH, RefreshPolicy.NEVER.name());
    data.put(PropertyDescriptor.IS_REQUIRED, false);
    data.put(PropertyDescriptor.IS_READ_ONLY, false);
    data.put(PropertyDescriptor.IS_EXPRESSIONABLE, false);
    data.put(PropertyDescriptor.DISPLAY_HINT, DisplayHint.NORMAL.name());
    data.put(PropertyDescriptor.IS_IMPORT_CUSTOMIZABLE, false);
    data.put(PropertyDescriptor.IS_HIDDEN, false);
  }

  @SuppressWarnings("unchecked")
  private B self() {
    return (B) this;
  }

  private B set(String name, Object value) {
    data.put(name, value);
    return self();
  }

  protected B type(SystemType type) {
    return type(TypeReference.from(type));
  }

  protected B type(TypeReference type) {
    return set(PropertyDescriptor.TYPE, type.toString());
  }

  /**
   * The key the property's value is stored under in the state of its local type.
   */
  public B key(String key) {
    return set(PropertyDescriptor.KEY, key);
  }

  public B label(String label) {
    return set(PropertyDescriptor.LABEL, label);
  }

  public B description(String description) {
    return set(PropertyDescriptor.DESCRIPTION, description);
  }

  public B instructionText(String instructionText) {
    return set(PropertyDescriptor.INSTRUCTION_TEXT, instructionText);
  }

  public B placeholder(String placeholder) {
    return set(PropertyDescriptor.PLACEHOLDER, placeholder);
  }

  public B refresh(RefreshPolicy refresh) {
    return set(PropertyDescriptor.REFRESH, refresh.name());
  }

  public B isRequired(boolean isRequired) {
    return set(PropertyDescriptor.IS_REQUIRED, isRequired);
  }

  public B isReadOnly(boolean isReadOnly) {
    return set(PropertyDescriptor.IS_READ_ONLY, isReadOnly);
  }

  public B isExpressionable(boolean isExpressionable) {
    return set(PropertyDescriptor.IS_EXPRESSIONABLE, isExpressionable);
  }

  public B displayHint(DisplayHint displayHint) {
    return set(PropertyDescriptor.DISPLAY_HINT, displayHint.name());
  }

  /**
   * Whether the value may be changed when the design object is imported.
   */
  public B isImportCustomizable(boolean isImportCustomizable) {
    return set(PropertyDescriptor.IS_IMPORT_CUSTOMIZABLE, isImportCustomizable);
  }

  public B isHidden(boolean isHidden) {
    return set(PropertyDescriptor.IS_HIDDEN, isHidden);
  }

  public abstract PropertyDescriptor<B> build();
}
