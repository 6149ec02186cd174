package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A property holding a platform value, always of type {@link SystemType#TALSATRA_VALUE}.
 */
public final class TalsatraValuePropertyDescriptor extends PropertyDescriptor<TalsatraValuePropertyDescriptor.TalsatraValuePropertyDescriptorBuilder> {

  public static final String QUALIFIED_TYPE_NAME = "qualifiedTypeName";

  /**
   * @return the qualified name of the platform type the value has
   */
  public String getQualifiedTypeName() {
    return (String) data.get(QUALIFIED_TYPE_NAME);
  }

  public static TalsatraValuePropertyDescriptorBuilder builder() {
    return new TalsatraValuePropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new TalsatraValuePropertyDescriptorBuilder();
  }

  private TalsatraValuePropertyDescriptor(TalsatraValuePropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class TalsatraValuePropertyDescriptorBuilder extends PropertyDescriptorBuilder<TalsatraValuePropertyDescriptorBuilder> {

    public TalsatraValuePropertyDescriptorBuilder() {
      super.type(SystemType.TALSATRA_VALUE);
      data.put(QUALIFIED_TYPE_NAME, null);
    }

    /**
     * The qualified name of the platform type the value has, for example
     * "{http://www.talsatra.com/ae/types/2009}Variant".
     */
    public TalsatraValuePropertyDescriptorBuilder qualifiedTypeName(String qualifiedTypeName) {
      data.put(QUALIFIED_TYPE_NAME, qualifiedTypeName);
      return this;
    }

    @Override
    public TalsatraValuePropertyDescriptor build() {
      return new TalsatraValuePropertyDescriptor(this);
    }
  }
}
