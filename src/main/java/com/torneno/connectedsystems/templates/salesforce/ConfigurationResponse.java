/*
 * Holds a list of configuration objects with a list of error messages; success means the error
 * list is empty, and both constructors leave that list non-null.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigurationResponse<T> {

  private final List<T> configurationObjects;

  private final List<String> error;

  public ConfigurationResponse(List<T> configurationObjects, String error) {
    this.configurationObjects = configurationObjects;

    // A null or empty message gives no errors, so isSuccess is true; any other text becomes a
    // one-element list that cannot be added to.
    if (Strings.isNullOrEmpty(error)) {
      this.error = new ArrayList<>();
    } else {
      this.error = Collections.singletonList(error);
    }
  }

  public ConfigurationResponse() {
    this.configurationObjects = new ArrayList<>();
    this.error = new ArrayList<>();
  }

  public List<T> getConfigurationObjects() {
    return configurationObjects;
  }

  public List<String> getError() {
    return error;
  }

  public boolean isSuccess() {
    return error.isEmpty();
  }
}
