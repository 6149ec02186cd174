package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Arrays;
import java.util.List;

/**
 * TextPropertyDescriptor defines a text property, which is always an {@link SystemType#STRING} type.
 */
public final class TextPropertyDescriptor extends PropertyDescriptor<TextPropertyDescriptor.TextPropertyDescriptorBuilder> {

  public static final String IS_MASKED = "isMasked";
  public static final String CHOICES = "choices";
  public static final String HAS_TRANSIENT_CHOICES = "hasTransientChoices";

  public boolean isMasked() {
    // The builder always seeds this key with false, so the unboxing cast finds a value for
    // descriptors it builds.
    return (boolean) data.get(IS_MASKED);
  }

  /**
   * @return the choices of a dropdown, or null when the property is a plain text field
   */
  @SuppressWarnings("unchecked")
  public List<Choice> getChoices() {
    return (List<Choice>) data.get(CHOICES);
  }

  /**
   * @return whether the choices are left out when the configuration is saved
   */
  public boolean hasTransientChoices() {
    return getBoolean(HAS_TRANSIENT_CHOICES);
  }

  public static TextPropertyDescriptorBuilder builder() {
    return new TextPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new TextPropertyDescriptorBuilder();
  }

  private TextPropertyDescriptor(TextPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class TextPropertyDescriptorBuilder extends PropertyDescriptorBuilder<TextPropertyDescriptorBuilder> {

    public TextPropertyDescriptorBuilder() {
      // The type is fixed to STRING here, and masking is off until masked(true) is called.
      super.type(SystemType.STRING);
      data.put(IS_MASKED, false);
      data.put(CHOICES, null);
      data.put(HAS_TRANSIENT_CHOICES, false);
    }

    /**
     * Dictates whether or not the value of the property is masked.
     */
    public TextPropertyDescriptorBuilder masked(boolean isMasked) {
      data.put(IS_MASKED, isMasked);
      return this;
    }

    /**
     * Makes the property a dropdown of the given choices.
     */
    public TextPropertyDescriptorBuilder choices(Choice... choices) {
      data.put(CHOICES, Arrays.asList(choices));
      return this;
    }

    /**
     * Transient choices are computed on each refresh and are not saved with the configuration.
     */
    public TextPropertyDescriptorBuilder transientChoices(boolean hasTransientChoices) {
      data.put(HAS_TRANSIENT_CHOICES, hasTransientChoices);
      return this;
    }

    @Override
    public TextPropertyDescriptor build() {
      return new TextPropertyDescriptor(this);
    }
  }
}
