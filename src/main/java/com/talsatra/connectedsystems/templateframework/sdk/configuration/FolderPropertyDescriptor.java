/*
 * Describes a folder property: the builder's constructor stores the FOLDER type in its settings
 * map, and build copies that map into a new descriptor through the private constructor.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A folder property, always of type {@link SystemType#FOLDER}.
 */
public final class FolderPropertyDescriptor extends PropertyDescriptor<FolderPropertyDescriptor.FolderPropertyDescriptorBuilder> {

  public static FolderPropertyDescriptorBuilder builder() {
    return new FolderPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    // Returns a fresh builder, which toBuilder clears and refills with this descriptor's settings.
    return new FolderPropertyDescriptorBuilder();
  }

  private FolderPropertyDescriptor(FolderPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class FolderPropertyDescriptorBuilder extends PropertyDescriptorBuilder<FolderPropertyDescriptorBuilder> {

    public FolderPropertyDescriptorBuilder() {
      super.type(SystemType.FOLDER);
    }

    @Override
    public FolderPropertyDescriptor build() {
      return new FolderPropertyDescriptor(this);
    }
  }
}
