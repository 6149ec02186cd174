/*
 * Carries either a success, holding property and local type descriptors with an empty message
 * list, or an error, holding validation messages with empty descriptor lists. isErrorResponse
 * tells the two apart only by whether there are any messages.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WsdlResult {
  /**
   * There are no setters, so these fields only change through the private constructor.
   */
  private List<String> validationMessages;
  private List<PropertyDescriptor> propertyDescriptors;
  private List<LocalTypeDescriptor> localTypeDescriptors;

  private WsdlResult(
      List<String> validationMessages,
      List<PropertyDescriptor> propertyDescriptors,
      List<LocalTypeDescriptor> localTypeDescriptors
  ) {
    this.validationMessages = validationMessages;
    this.propertyDescriptors = propertyDescriptors;
    this.localTypeDescriptors = localTypeDescriptors;
  }

  public static WsdlResult createSuccess(
      List<PropertyDescriptor> propertyDescriptors,
      List<LocalTypeDescriptor> localTypeDescriptors
  ) {
    // A new ArrayList is used so that a success always starts with no messages.
    return new WsdlResult(new ArrayList<>(), propertyDescriptors, localTypeDescriptors);
  }

  public static WsdlResult createError(List<String> validationMessages) {
    // The empty lists from Collections.emptyList cannot be changed, so callers must not add to an
    // error's descriptor lists.
    return new WsdlResult(validationMessages, Collections.emptyList(), Collections.emptyList());
  }

  public boolean isErrorResponse() {
    // An error created with an empty message list reports false here, the same as a success.
    return !validationMessages.isEmpty();
  }

  public List<String> getValidationMessages() {
    return validationMessages;
  }

  public List<PropertyDescriptor> getPropertyDescriptors() {
    return propertyDescriptors;
  }

  public List<LocalTypeDescriptor> getLocalTypeDescriptors() {
    return localTypeDescriptors;
  }
}
