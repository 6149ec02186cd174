/*
 * Describes a decimal number property. The builder's constructor fixes the type to DOUBLE, and
 * nothing else is added beyond what PropertyDescriptor holds.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A decimal number property, always of type {@link SystemType#DOUBLE}.
 */
public final class DoublePropertyDescriptor extends PropertyDescriptor<DoublePropertyDescriptor.DoublePropertyDescriptorBuilder> {

  public static DoublePropertyDescriptorBuilder builder() {
    return new DoublePropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    // A fresh builder with only the DOUBLE type set; none of this descriptor's values are copied
    // into it.
    return new DoublePropertyDescriptorBuilder();
  }

  private DoublePropertyDescriptor(DoublePropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class DoublePropertyDescriptorBuilder extends PropertyDescriptorBuilder<DoublePropertyDescriptorBuilder> {

    public DoublePropertyDescriptorBuilder() {
      super.type(SystemType.DOUBLE);
    }

    @Override
    public DoublePropertyDescriptor build() {
      return new DoublePropertyDescriptor(this);
    }
  }
}
