/*
 * Describes a document property. The builder's constructor fixes the type to DOCUMENT, and the
 * class adds no data of its own beyond what PropertyDescriptor holds.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A document property, always of type {@link SystemType#DOCUMENT}.
 */
public final class DocumentPropertyDescriptor extends PropertyDescriptor<DocumentPropertyDescriptor.DocumentPropertyDescriptorBuilder> {

  public static DocumentPropertyDescriptorBuilder builder() {
    return new DocumentPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    // A fresh document builder with only the type set; this descriptor's key and other values are
    // not carried over.
    return new DocumentPropertyDescriptorBuilder();
  }

  private DocumentPropertyDescriptor(DocumentPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class DocumentPropertyDescriptorBuilder extends PropertyDescriptorBuilder<DocumentPropertyDescriptorBuilder> {

    public DocumentPropertyDescriptorBuilder() {
      super.type(SystemType.DOCUMENT);
    }

    @Override
    public DocumentPropertyDescriptor build() {
      return new DocumentPropertyDescriptor(this);
    }
  }
}
