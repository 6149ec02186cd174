/*
 * Carries either the types and properties for one action or a list of errors; the factories set
 * one side and leave the other null.
 */
package com.torneno.connectedsystems.templates.blueprism.action;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;

import java.util.List;

public class GetTypesResult {


  private final List<LocalTypeDescriptor> types;
  private final List<PropertyDescriptor> properties;
  private final List<String> errors;

  /**
   * Public, unlike the factories, so any mix of null and non-null lists can be built directly.
   */
  public GetTypesResult(List<LocalTypeDescriptor> types, List<PropertyDescriptor> properties, List<String> errors) {
    this.types = types;
    this.properties = properties;
    this.errors = errors;
  }

  public static GetTypesResult forSuccess(List<LocalTypeDescriptor> types, List<PropertyDescriptor> properties) {

    return new GetTypesResult(types, properties, null);
  }

  public static GetTypesResult forError(List<String> errors) {
    return new GetTypesResult(null, null, errors);
  }

  /**
   * Only errors is checked; types and properties may be null even when this returns true.
   */
  public boolean isSuccess() {
    return this.errors == null;
  }

  public List<LocalTypeDescriptor> getTypes() {
    return this.types;
  }

  public List<PropertyDescriptor> getProperties() { return this.properties; }

  public List<String> getErrors() {
    return this.errors;
  }
}
