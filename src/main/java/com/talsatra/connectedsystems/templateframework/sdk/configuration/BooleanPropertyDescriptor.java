/*
 * Describes a boolean property. The builder fixes the type to BOOLEAN and writes CHECKBOX as the
 * display mode in its constructor, so every built descriptor has a mode. The mode is stored in the
 * data as the enum constant's name and converted back into the enum when read.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A boolean property, always of type {@link SystemType#BOOLEAN}.
 */
public final class BooleanPropertyDescriptor extends PropertyDescriptor<BooleanPropertyDescriptor.BooleanPropertyDescriptorBuilder> {

  public static final String DISPLAY_MODE = "displayMode";

  public BooleanDisplayMode getDisplayMode() {
    // The builder stores the name, for example "RADIO_BUTTON", so valueOf turns it back into
    // RADIO_BUTTON.
    return BooleanDisplayMode.valueOf(data.get(DISPLAY_MODE).toString());
  }

  public static BooleanPropertyDescriptorBuilder builder() {
    return new BooleanPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new BooleanPropertyDescriptorBuilder();
  }

  private BooleanPropertyDescriptor(BooleanPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class BooleanPropertyDescriptorBuilder extends PropertyDescriptorBuilder<BooleanPropertyDescriptorBuilder> {

    public BooleanPropertyDescriptorBuilder() {
      super.type(SystemType.BOOLEAN);
      data.put(DISPLAY_MODE, BooleanDisplayMode.CHECKBOX.name());
    }

    public BooleanPropertyDescriptorBuilder displayMode(BooleanDisplayMode displayMode) {
      // A null mode throws NullPointerException at name(), and the previous mode is kept.
      data.put(DISPLAY_MODE, displayMode.name());
      return this;
    }

    @Override
    public BooleanPropertyDescriptor build() {
      return new BooleanPropertyDescriptor(this);
    }
  }
}
