package com.torneno.connectedsystems.templateframework.sdk.service.v2;

import lombok.Getter;

/**
 * This class contains basic, descriptive information about an integration template.
 */
@Getter
public final class IntegrationTemplateInfo {

  // Don't make the fields public or you've blown the whole immutability thing
  private final String localizedName;
  private final String localizedDescription;

  /**
   * Private, so instances come only from the builder.
   */
  private IntegrationTemplateInfo(final String localizedName,
                                  final String localizedDescription) {
    this.localizedName = localizedName;
    this.localizedDescription = localizedDescription;
  }

  /**
   * Starts a new builder from this instance's values. Setting fields on it leaves this instance
   * unchanged.
   */
  public IntegrationTemplateInfoBuilder toBuilder() {
    return IntegrationTemplateInfo.builder()
      .localizedName(this.localizedName)
      .localizedDescription(this.localizedDescription);
  }

  public static IntegrationTemplateInfoBuilder builder() {
    return new IntegrationTemplateInfoBuilder();
  }

  /**
   * A temporary helper object for constructing an immutable {@link IntegrationTemplateInfo}
   * instance.
   */
  public static class IntegrationTemplateInfoBuilder {

    private String localizedName;
    private String localizedDescription;

    public IntegrationTemplateInfoBuilder localizedName(final String name) {
      this.localizedName = name;
      return this;
    }

    public IntegrationTemplateInfoBuilder localizedDescription(final String description) {
      this.localizedDescription = description;
      return this;
    }

    /**
     * No validation; fields never set stay null in the result.
     */
    public IntegrationTemplateInfo build() {
      return new IntegrationTemplateInfo(this.localizedName, this.localizedDescription);
    }
  }

}
