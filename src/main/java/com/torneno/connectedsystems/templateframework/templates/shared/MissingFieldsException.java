package com.torneno.connectedsystems.templateframework.templates.shared;

import java.util.HashSet;
import java.util.Set;

/**
 * An exception to indicate that required fields are missing.
 */
public final class MissingFieldsException extends Exception {

  private final Set<String> fieldKeys;

  /**
   * Keeps the builder's set itself, so keys added to the builder after build() also show in the
   * exception. No message is passed, so getMessage() is null.
   */
  private MissingFieldsException(Set<String> fieldKeys) {
    this.fieldKeys = fieldKeys;
  }

  /**
   * Gets the set of keys corresponding to fields that are missing.
   *
   * @return the field keys
   */
  public Set<String> getFieldKeys() {
    return fieldKeys;
  }

  /**
   * Creates a new builder for a MissingFieldsException.
   *
   * @return new builder
   */
  public static MissingFieldsExceptionBuilder builder() {
    return new MissingFieldsExceptionBuilder();
  }

  /**
   * A builder for a MissingFieldsException.
   */
  public static final class MissingFieldsExceptionBuilder {

    /**
     * A HashSet: duplicate keys collapse and order is not kept; building with no keys gives an
     * empty set.
     */
    private Set<String> fieldKeys = new HashSet<>();

    /**
     * Adds a key for a missing field.
     *
     * @param fieldKey the key for the missing field
     * @return updated builder
     */
    public MissingFieldsExceptionBuilder addFieldKey(String fieldKey) {
      fieldKeys.add(fieldKey);
      return this;
    }

    /**
     *
     * Adds the keys for several missing field(s)
     *
     * @param fieldKey the keys of missing field
     * @return updated builder
     */
    public MissingFieldsExceptionBuilder addFields(Set<String> fieldKey) {
      // A null set throws NullPointerException.
      fieldKeys.addAll(fieldKey);
      return this;
    }

    /**
     * Gets all the multiple keys for missing fields
     *
     * @return the keys of missing fields
     */
    public Set<String> getFieldKeys(){
      return fieldKeys;
    }


    /**
     * Builds a new MissingFieldsException.
     *
     * @return a new MissingFieldsException
     */
    public MissingFieldsException build() {
      return new MissingFieldsException(fieldKeys);
    }
  }
}
