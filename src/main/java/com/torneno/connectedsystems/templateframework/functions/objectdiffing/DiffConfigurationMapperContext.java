/*
 * Holds the settings that diff mapping passes between steps: left and right types maps, field
 * path, property state, the connected-system and remote-comparison flags, and an expression
 * handler. Each with* method changes this instance and returns it, so chained calls and every
 * holder of the reference see the same changes.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.util.List;
import java.util.Map;

public class DiffConfigurationMapperContext {
  /**
   * DiffConfigurationDescriptorServant looks in rightTypes first and falls back to leftTypes. Both
   * must be set before that lookup, because it iterates their entries.
   */
  private Map<String, LocalTypeDescriptor> leftTypes;
  private Map<String, LocalTypeDescriptor> rightTypes;
  private List<String> fieldPath;
  private PropertyState propertyState;
  private boolean isConnectedSystem;
  private ExpressionHandlerMapper.ExpressionHandler expressionHandler;
  private boolean isRemoteComparison;

  /**
   * All fields start unset: maps and handler are null, and both flags are false.
   */
  public DiffConfigurationMapperContext() {
  }

  /**
   * isRemoteComparison can only be set here, because it has no with* method.
   */
  public DiffConfigurationMapperContext(boolean isConnectedSystem, boolean isRemoteComparison) {
    this.isConnectedSystem = isConnectedSystem;
    this.isRemoteComparison = isRemoteComparison;
  }

  public Map<String, LocalTypeDescriptor> getLeftTypes() {
    return leftTypes;
  }

  public DiffConfigurationMapperContext withLeftTypes(Map<String, LocalTypeDescriptor> leftTypes) {
    this.leftTypes = leftTypes;
    return this;
  }

  public Map<String, LocalTypeDescriptor> getRightTypes() {
    return rightTypes;
  }

  public DiffConfigurationMapperContext withRightTypes(Map<String, LocalTypeDescriptor> rightTypes) {
    this.rightTypes = rightTypes;
    return this;
  }

  public List<String> getFieldPath() {
    return fieldPath;
  }

  public DiffConfigurationMapperContext withFieldPath(List<String> fieldPath) {
    this.fieldPath = fieldPath;
    return this;
  }

  public PropertyState getPropertyState() {
    return propertyState;
  }

  public DiffConfigurationMapperContext withPropertyState(PropertyState propertyState) {
    this.propertyState = propertyState;
    return this;
  }

  public boolean isConnectedSystem() {
    return isConnectedSystem;
  }

  public boolean isRemoteComparison() {
    return isRemoteComparison;
  }

  public DiffConfigurationMapperContext withConnectedSystem(boolean connectedSystem) {
    this.isConnectedSystem = connectedSystem;
    return this;
  }

  public ExpressionHandlerMapper.ExpressionHandler getExpressionHandler() {
    return expressionHandler;
  }

  /**
   * A null handler lets ExpressionHandlerMapper choose a handler from the property's type.
   */
  public DiffConfigurationMapperContext withExpressionHandler(ExpressionHandlerMapper.ExpressionHandler handlerEnum) {
    this.expressionHandler = handlerEnum;
    return this;
  }
}
