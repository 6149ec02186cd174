/*
 * Describes a multi-line text property: the builder stores the PARAGRAPH type and a default MEDIUM
 * height, height overwrites that entry, and getHeight maps the stored name back to a
 * ParagraphHeight.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A multi-line text property, always of type {@link SystemType#PARAGRAPH}.
 */
public final class ParagraphPropertyDescriptor extends PropertyDescriptor<ParagraphPropertyDescriptor.ParagraphPropertyDescriptorBuilder> {

  public static final String PARAGRAPH_HEIGHT = "paragraphHeight";

  public ParagraphHeight getHeight() {
    // Stored as the enum name, so valueOf restores it; a string naming no constant makes valueOf
    // throw IllegalArgumentException.
    return ParagraphHeight.valueOf(data.get(PARAGRAPH_HEIGHT).toString());
  }

  public static ParagraphPropertyDescriptorBuilder builder() {
    return new ParagraphPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new ParagraphPropertyDescriptorBuilder();
  }

  private ParagraphPropertyDescriptor(ParagraphPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class ParagraphPropertyDescriptorBuilder extends PropertyDescriptorBuilder<ParagraphPropertyDescriptorBuilder> {

    public ParagraphPropertyDescriptorBuilder() {
      super.type(SystemType.PARAGRAPH);
      // Default so getHeight finds an entry when height is never called.
      data.put(PARAGRAPH_HEIGHT, ParagraphHeight.MEDIUM.name());
    }

    public ParagraphPropertyDescriptorBuilder height(ParagraphHeight height) {
      data.put(PARAGRAPH_HEIGHT, height.name());
      return this;
    }

    @Override
    public ParagraphPropertyDescriptor build() {
      return new ParagraphPropertyDescriptor(this);
    }
  }
}
