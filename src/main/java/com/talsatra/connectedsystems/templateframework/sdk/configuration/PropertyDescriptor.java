package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Describes one property of a local type: its key, type and how the designer shows it. The
 * settings are kept in the map {@code data}, copied from the builder; the framework serializes
 * a descriptor as that map.
 */
public abstract class PropertyDescriptor<B extends PropertyDescriptorBuilder<B>> {

  static final String KEY = "key";
  static final String LABEL = "label";
  static final String DESCRIPTION = "description";
  static final String INSTRUCTION_TEXT = "instructionText";
  static final String PLACEHOLDER = "placeholder";
  static final String TYPE = "type";
  static final String REFRESH = "refresh";
  static final String IS_REQUIRED = "isRequired";
  static final String IS_READ_ONLY = "isReadOnly";
  static final String IS_EXPRESSIONABLE = "isExpressionable";
  static final String DISPLAY_HINT = "displayHint";
  static final String IS_IMPORT_CUSTOMIZABLE = "isImportCustomizable";
  static final String IS_HIDDEN = "isHidden";

  protected Map<String, Object> data;

  protected PropertyDescriptor(PropertyDescriptorBuilder<B> builder) {
    this.data = new LinkedHashMap<>(builder.data);
  }

  /**
   * @return a new, empty builder of this descriptor's kind
   */
  protected abstract PropertyDescriptorBuilder getBuilder();

  /**
   * @return a builder holding this descriptor's settings
   */
  @SuppressWarnings("unchecked")
  public B toBuilder() {
    PropertyDescriptorBuilder builder = getBuilder();
    builder.data.clear();
    builder.data.putAll(data);
    return (B) builder;
  }

  /**
   * Changes this descriptor's settings in place: the function is applied to a builder holding
   * them, and the builder's settings become this descriptor's.
   *
   * @return this descriptor
   */
  public PropertyDescriptor<B> update(Function<B, B> change) {
    this.data = new LinkedHashMap<>(change.apply(toBuilder()).data);
    return this;
  }

  public String getKey() {
    return (String) data.get(KEY);
  }

  public String getLabel() {
    return (String) data.get(LABEL);
  }

  public String getDescription() {
    return (String) data.get(DESCRIPTION);
  }

  public String getInstructionText() {
    return (String) data.get(INSTRUCTION_TEXT);
  }

  public String getPlaceholder() {
    return (String) data.get(PLACEHOLDER);
  }

  public TypeReference getTypeRef() {
    return TypeReference.parse(data.get(TYPE).toString());
  }

  public RefreshPolicy getRefresh() {
    return RefreshPolicy.valueOf(data.get(REFRESH).toString());
  }

  public DisplayHint getDisplayHint() {
    return DisplayHint.valueOf(data.get(DISPLAY_HINT).toString());
  }

  public boolean isRequired() {
    return getBoolean(IS_REQUIRED);
  }

  public boolean isReadOnly() {
    return getBoolean(IS_READ_ONLY);
  }

  public boolean isExpressionable() {
    return getBoolean(IS_EXPRESSIONABLE);
  }

  public boolean isImportCustomizable() {
    return getBoolean(IS_IMPORT_CUSTOMIZABLE);
  }

  public boolean isHidden() {
    return getBoolean(IS_HIDDEN);
  }

  /**
   * A setting that is missing reads as false.
   */
  protected boolean getBoolean(String name) {
    return Boolean.TRUE.equals(data.get(name));
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && data.equals(((PropertyDescriptor<?>) other).data);
  }

  @Override
  public int hashCode() {
    return data.hashCode();
  }
}
