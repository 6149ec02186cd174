package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;

import java.util.HashSet;
import java.util.Set;

/**
 * Properties required to use LUIS API for connection types of programmatic endpoint keys in addition to the optional
 * spell check key for the legacy spell check feature when querying LUIS.
 */
public final class LuisClientProperties {
  /**
   * The validation methods call isEmpty on these keys, so they must be non-null. The builder
   * defaults them to "".
   */
  private final String starterKey;
  private final String starterKeyRegion;
  private final String subscriptionKey;
  private final String subscriptionKeyRegion;
  private final String spellCheckKey;
  /**
   * A null value means the staging parameter is left out of query URLs.
   */
  private final Boolean useStaging;

  /**
   * Luis client properties constructor.
   * @param builder luis client properties builder
   */
  public LuisClientProperties(LuisClientPropertiesBuilder builder) {
    // Values are copied field by field, so changing the builder after build does not affect this
    // object.
    this.starterKey = builder.starterKey;
    this.starterKeyRegion = builder.starterKeyRegion;
    this.subscriptionKey = builder.subscriptionKey;
    this.subscriptionKeyRegion = builder.subscriptionKeyRegion;
    this.spellCheckKey = builder.spellCheckKey;
    this.useStaging = builder.useStaging;
  }

  /**
   * Getter for the luis starter key, which is used to authorize API requests to list available apps.
   * @return String
   */
  public String getStarterKey() {
    return this.starterKey;
  }

  /**
   * Getter for the luis subscription key region for list available apps.
   * @return String
   */
  public String getStarterKeyRegion() {
    return this.starterKeyRegion;
  }

  /**
   * Getter for the luis endpoint key, which is used to authorize API requests to query LUIS.
   * @return String
   */
  public String getSubscriptionKey() {
    return this.subscriptionKey;
  }

  /**
   * Getter for the luis endpoint key region for querying LUIS.
   * @return String
   */
  public String getSubscriptionKeyRegion() {
    return this.subscriptionKeyRegion;
  }

  /**
   * Getter for the spell check key, which is used in the additional parameter for queries done on endpoint keys if
   * the useSpellCheck parameter is set to true.
   * @return String
   */
  public String getSpellCheckKey() {
    return this.spellCheckKey;
  }

  /**
   * Getter for the useStaging flag used to query the staging slot of the LUIS application instead of the production.
   * @return Boolean
   */
  public Boolean getUseStaging() {
    return this.useStaging;
  }

  /**
   * Validates that the set of properties can be used to query LUIS for app data.
   * Throws a MissingFieldsException if the key or region for the starter key is not provided.
   * @throws MissingFieldsException
   */
  public void validateCanListAppData() throws MissingFieldsException {
    MissingFieldsException.MissingFieldsExceptionBuilder exceptionBuilder = MissingFieldsException.builder();
    // An empty string means "not provided". Both fields are checked before throwing so both can be
    // reported together.
    if (this.starterKey.isEmpty()) {
      exceptionBuilder.addFieldKey("starterKey");
    }
    if (this.starterKeyRegion.isEmpty()) {
      exceptionBuilder.addFieldKey("starterKeyRegion");
    }
    if (exceptionBuilder.getFieldKeys().size() > 0) {
      throw exceptionBuilder.build();
    }
  }

  /**
   * Returns a Set of field keys for the required properties to query LUIS that are absent.
   * @param useSpellCheck
   * @return Set of string field keys corresponding to req properties that were not provided
   */
  public Set<String> getMissingQueryFields(Boolean useSpellCheck) {
    // A HashSet, so the order of the reported field keys is not preserved.
    Set<String> missingFields = new HashSet<>();

    if (this.subscriptionKey.isEmpty()) {
      missingFields.add("subscriptionKey");
    }
    if (this.subscriptionKeyRegion.isEmpty()) {
      missingFields.add("subscriptionKeyRegion");
    }
    // The spell check key is required only when spell check is explicitly requested; null counts
    // as not requested.
    if (useSpellCheck != null && useSpellCheck && this.spellCheckKey.isEmpty()) {
      missingFields.add("bingSpellCheckSubscriptionKey");
    }

    return missingFields;
  }

  public static LuisClientPropertiesBuilder builder() {
    return new LuisClientPropertiesBuilder();
  }

  /**
   * Builder class for the connected system connection config properties of the LUIS connected system type used to
   * authenticate access to the API.
   */
  public static final class LuisClientPropertiesBuilder {
    /**
     * Empty defaults let the validation methods treat unset keys as missing without null checks.
     */
    private String starterKey = "";
    private String starterKeyRegion = "";
    private String subscriptionKey = "";
    private String subscriptionKeyRegion = "";
    private String spellCheckKey = "";
    /**
     * Left null by default, so staging is omitted from queries unless set.
     */
    private Boolean useStaging;

    /**
     * Sets the programmatic (starter) key and its region in builder.
     * @param programmaticKey
     * @param programmaticRegion
     * @return LuisClientPropertiesBuilder
     */
    public LuisClientPropertiesBuilder programmaticCredentials(String programmaticKey, String programmaticRegion) {
      // The programmatic key and region are stored as the starter key and region.
      this.starterKey = programmaticKey;
      this.starterKeyRegion = programmaticRegion;
      return this;
    }

    /**
     * Sets the endpoint subscription key and its region in builder.
     * @param subscriptionKey
     * @param subscriptionKeyRegion
     * @return LuisClientPropertiesBuilder
     */
    public LuisClientPropertiesBuilder endpointCredentials(String subscriptionKey, String subscriptionKeyRegion) {
      this.subscriptionKey = subscriptionKey;
      this.subscriptionKeyRegion = subscriptionKeyRegion;
      return this;
    }

    /**
     * Sets the spell check key in builder.
     * @param spellCheckKey
     * @return LuisClientPropertiesBuilder
     */
    public LuisClientPropertiesBuilder spellCheckKey(String spellCheckKey) {
      this.spellCheckKey = spellCheckKey;
      return this;
    }

    /**
     * Sets the useStaging flag in builder.
     * @param useStaging
     * @return LuisClientPropertiesBuilder
     */
    public LuisClientPropertiesBuilder useStaging(Boolean useStaging) {
      this.useStaging = useStaging;
      return this;
    }

    /**
     * Builds the object.
     * @return LuisClientProperties
     */
    public LuisClientProperties build() {
      return new LuisClientProperties(this);
    }
  }
}
