/*
 * Describes an integer property: the builder's constructor stores the INTEGER type in its settings
 * map, and build copies that map into a new descriptor through the private constructor.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * An integer property, always of type {@link SystemType#INTEGER}.
 */
public final class IntegerPropertyDescriptor extends PropertyDescriptor<IntegerPropertyDescriptor.IntegerPropertyDescriptorBuilder> {

  public static IntegerPropertyDescriptorBuilder builder() {
    return new IntegerPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new IntegerPropertyDescriptorBuilder();
  }

  private IntegerPropertyDescriptor(IntegerPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class IntegerPropertyDescriptorBuilder extends PropertyDescriptorBuilder<IntegerPropertyDescriptorBuilder> {

    public IntegerPropertyDescriptorBuilder() {
      // Set at construction so the type is present even if only other settings are given.
      super.type(SystemType.INTEGER);
    }

    @Override
    public IntegerPropertyDescriptor build() {
      return new IntegerPropertyDescriptor(this);
    }
  }
}
