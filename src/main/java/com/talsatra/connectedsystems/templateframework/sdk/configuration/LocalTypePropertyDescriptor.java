/*
 * Describes a property typed by a local type: the builder's type method converts a
 * LocalTypeDescriptor into a type reference stored as the TYPE setting, and build copies the
 * settings into a new descriptor.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A property whose value has a local type, a group of properties of its own.
 */
public final class LocalTypePropertyDescriptor extends PropertyDescriptor<LocalTypePropertyDescriptor.LocalTypePropertyDescriptorBuilder> {

  public static LocalTypePropertyDescriptorBuilder builder() {
    return new LocalTypePropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new LocalTypePropertyDescriptorBuilder();
  }

  private LocalTypePropertyDescriptor(LocalTypePropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class LocalTypePropertyDescriptorBuilder extends PropertyDescriptorBuilder<LocalTypePropertyDescriptorBuilder> {

    /**
     * Overloads the inherited protected type methods; until it is called the TYPE setting stays
     * null.
     */
    public LocalTypePropertyDescriptorBuilder type(LocalTypeDescriptor localTypeDescriptor) {
      return super.type(TypeReference.from(localTypeDescriptor));
    }

    @Override
    public LocalTypePropertyDescriptor build() {
      return new LocalTypePropertyDescriptor(this);
    }
  }
}
