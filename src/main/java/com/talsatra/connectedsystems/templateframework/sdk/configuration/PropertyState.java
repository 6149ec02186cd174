package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The value of a property together with its type and the errors shown on it. The value of a
 * local type is a Map from property key to PropertyState, the value of a list type a List of
 * PropertyState, and the value of a system type a plain value (for example a String).
 */
public final class PropertyState {

  private TypeReference type;
  private List<String> errors = new ArrayList<>();
  private Object value;

  PropertyState() {
  }

  public TypeReference getType() {
    return type;
  }

  public PropertyState setType(TypeReference type) {
    this.type = type;
    return this;
  }

  public PropertyState setType(SystemType type) {
    return setType(TypeReference.from(type));
  }

  public PropertyState setType(LocalTypeDescriptor type) {
    return setType(TypeReference.from(type));
  }

  @SuppressWarnings("unchecked")
  public <T> T getValue() {
    return (T) value;
  }

  public PropertyState setValue(Object value) {
    this.value = value;
    return this;
  }

  /**
   * @return whether the state holds an expression rather than a value of its property's type
   */
  public boolean isExpression() {
    return type != null && type.equals(SystemType.EXPRESSION);
  }

  public List<String> getErrors() {
    return errors;
  }

  public PropertyState setErrors(Collection<String> errors) {
    this.errors = errors == null ? new ArrayList<>() : new ArrayList<>(errors);
    return this;
  }

  public PropertyState setError(String error) {
    return setErrors(Collections.singletonList(error));
  }

  public PropertyState addErrors(Collection<String> errors) {
    if (errors != null) {
      this.errors.addAll(errors);
    }
    return this;
  }

  public PropertyState clearErrors() {
    this.errors = new ArrayList<>();
    return this;
  }

  /**
   * Follows the path from this state: a String segment selects a property of a local type, a
   * number segment the item of a list at that 0-based index.
   *
   * @return the state at the path, or null when nothing is there
   */
  public PropertyState getPropertyStateAtPath(PropertyPath path) {
    PropertyState current = this;
    for (Object segment : path) {
      if (current == null) {
        return null;
      }
      Object currentValue = current.value;
      if (currentValue instanceof Map) {
        current = (PropertyState) ((Map<?, ?>) currentValue).get(segment);
      } else if (currentValue instanceof List && segment instanceof Number) {
        List<?> list = (List<?>) currentValue;
        int index = ((Number) segment).intValue();
        current = index >= 0 && index < list.size() ? (PropertyState) list.get(index) : null;
      } else {
        return null;
      }
    }
    return current;
  }

  /**
   * @return the value of the state at the path, or null when nothing is there
   */
  public <T> T getValueAtPath(PropertyPath path) {
    PropertyState state = getPropertyStateAtPath(path);
    return state == null ? null : state.getValue();
  }

  /**
   * Sets the value of the state at the path. A missing state under a local type's state is added, a missing local type's
   * state on the way with an empty Map.
   */
  public PropertyState setValueAtPath(PropertyPath path, Object value) {
    PropertyState state = getPropertyStateAtPath(path);
    (state == null ? addPropertyStateAtPath(path) : state).setValue(value);
    return this;
  }

  public PropertyState setErrorsAtPath(PropertyPath path, Collection<String> errors) {
    getExistingPropertyStateAtPath(path).setErrors(errors);
    return this;
  }

  public PropertyState setErrorAtPath(PropertyPath path, String error) {
    getExistingPropertyStateAtPath(path).setError(error);
    return this;
  }

  /** Clears the errors of the state at the path, if one stands there. */
  public PropertyState clearErrorsAtPath(PropertyPath path) {
    PropertyState state = getPropertyStateAtPath(path);
    if (state != null) {
      state.clearErrors();
    }
    return this;
  }

  @SuppressWarnings("unchecked")
  private PropertyState addPropertyStateAtPath(PropertyPath path) {
    List<Object> segments = new ArrayList<>();
    path.forEach(segments::add);
    Object key = segments.remove(segments.size() - 1);
    PropertyPath parentPath = new PropertyPath(segments);
    PropertyState parent = getPropertyStateAtPath(parentPath);
    if (parent == null) {
      parent = addPropertyStateAtPath(parentPath).setValue(new LinkedHashMap<>());
    }
    if (!(parent.value instanceof Map)) {
      throw new IllegalArgumentException("No property state at path '" + path + "'");
    }
    PropertyState state = new PropertyState();
    ((Map<Object, PropertyState>) parent.value).put(key, state);
    return state;
  }

  private PropertyState getExistingPropertyStateAtPath(PropertyPath path) {
    PropertyState state = getPropertyStateAtPath(path);
    if (state == null) {
      throw new IllegalArgumentException("No property state at path '" + path + "'");
    }
    return state;
  }
}
