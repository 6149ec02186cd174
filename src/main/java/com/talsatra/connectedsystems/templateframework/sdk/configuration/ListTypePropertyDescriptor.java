/*
 * Describes a list-typed property: Builder.itemType wraps the item type in a ListTypeDescriptor
 * and stores that as the TYPE setting; build copies the settings into a new descriptor.
 */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * A property whose value is a list of items of one type.
 */
public final class ListTypePropertyDescriptor extends PropertyDescriptor<ListTypePropertyDescriptor.Builder> {

  public static Builder builder() {
    return new Builder();
  }

  @Override
  protected PropertyDescriptorBuilder getBuilder() {
    return new Builder();
  }

  private ListTypePropertyDescriptor(Builder builder) {
    super(builder);
  }

  /**
   * No type is set at construction, so the TYPE setting stays null until itemType is called.
   */
  public static class Builder extends PropertyDescriptorBuilder<Builder> {

    public Builder itemType(SystemType itemType) {
      return itemType(TypeReference.from(itemType));
    }

    public Builder itemType(TypeReference itemType) {
      return super.type(TypeReference.from(ListTypeDescriptor.builder().ofType(itemType).build()));
    }

    @Override
    public ListTypePropertyDescriptor build() {
      return new ListTypePropertyDescriptor(this);
    }
  }
}
