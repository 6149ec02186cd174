package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * TextPropertyDescriptor defines a text property, which is always an {@link SystemType#STRING} type.
 */
public final class TextPropertyDescriptor extends PropertyDescriptor<TextPropertyDescriptor.TextPropertyDescriptorBuilder> {

  public static final String IS_MASKED = "isMasked";

  public boolean isMasked() {
    // The builder always seeds this key with false, so the unboxing cast finds a value for
    // descriptors it builds.
    return (boolean) data.get(IS_MASKED);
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
    }

    /**
     * Dictates whether or not the value of the property is masked.
     */
    public TextPropertyDescriptorBuilder masked(boolean isMasked) {
      data.put(IS_MASKED, isMasked);
      return this;
    }

    @Override
    public TextPropertyDescriptor build() {
      return new TextPropertyDescriptor(this);
    }
  }
}
