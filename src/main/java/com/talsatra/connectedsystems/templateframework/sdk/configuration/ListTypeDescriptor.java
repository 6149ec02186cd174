package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/**
 * Describes a list type by the type of its items; its name is the list's type reference, for
 * example "LIST`STRING".
 */
public final class ListTypeDescriptor {

  private static final String LIST_PREFIX = "LIST`";

  private final String name;

  private ListTypeDescriptor(TypeReference itemType) {
    this.name = LIST_PREFIX + itemType;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public static class Builder {
    private TypeReference itemType;

    public Builder ofType(SystemType itemType) {
      return ofType(TypeReference.from(itemType));
    }

    public Builder ofType(TypeReference itemType) {
      this.itemType = itemType;
      return this;
    }

    public ListTypeDescriptor build() {
      Guard.checkNotNull("itemType", itemType);
      return new ListTypeDescriptor(itemType);
    }
  }
}
