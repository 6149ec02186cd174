/*
 * Describes an encrypted text property. The builder's constructor fixes the type to ENCRYPTED and
 * stores false under IS_MASKED. masked can change that flag, and isMasked reads it back from the
 * data.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * An encrypted text property, always of type {@link SystemType#ENCRYPTED}; its value is stored encrypted.
 */
public final class EncryptedTextPropertyDescriptor extends PropertyDescriptor<EncryptedTextPropertyDescriptor.EncryptedTextPropertyDescriptorBuilder> {

  public static final String IS_MASKED = "isMasked";

  public boolean isMasked() {
    return getBoolean(IS_MASKED);
  }

  public static EncryptedTextPropertyDescriptorBuilder builder() {
    return new EncryptedTextPropertyDescriptorBuilder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    // Returns a new builder carrying the defaults, ENCRYPTED and unmasked, not this descriptor's
    // key or mask setting.
    return new EncryptedTextPropertyDescriptorBuilder();
  }

  private EncryptedTextPropertyDescriptor(EncryptedTextPropertyDescriptorBuilder builder) {
    super(builder);
  }

  public static class EncryptedTextPropertyDescriptorBuilder extends PropertyDescriptorBuilder<EncryptedTextPropertyDescriptorBuilder> {

    public EncryptedTextPropertyDescriptorBuilder() {
      super.type(SystemType.ENCRYPTED);
      // Starting at false means the data holds IS_MASKED even when masked is never called, so an
      // unmasked property is the default.
      data.put(IS_MASKED, false);
    }

    /**
     * Dictates whether or not the value of the property is masked.
     */
    public EncryptedTextPropertyDescriptorBuilder masked(boolean isMasked) {
      data.put(IS_MASKED, isMasked);
      return this;
    }

    @Override
    public EncryptedTextPropertyDescriptor build() {
      return new EncryptedTextPropertyDescriptor(this);
    }
  }
}
