/*
 * Builds and checks property-state dictionaries, each holding a type-reference string under "#t",
 * a list of error strings under "#e" and the payload under "#v". The factory methods turn Java
 * values or Talsatra values into that shape, mostly with an empty error list, while value() takes
 * the errors from the caller. validateFormat walks a configuration descriptor from state.root and
 * recurses through nested local-type objects. On the first missing key or wrong type it throws
 * IllegalStateException with a dotted path, for example "ConfigurationDescriptor.state.root.name".
 * getType and getStorageValue read "#t" and "#v" back out of an existing property state.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.ArrayList;
import java.util.List;

public final class UIForm {
  private static final String FORM_NAME = "UI";

  private UIForm() {}

  /**
   * Requires descriptor.state to be a map and state.root to be a property state. A missing "state"
   * key fails with "state key was missing at ConfigurationDescriptor", and a non-map value fails
   * with "Value at ConfigurationDescriptor.state was of type ...".
   */
  public static void validateFormat(final AbstractTalsatraMap configurationDescriptor) {
    String path = "ConfigurationDescriptor";
    AbstractTalsatraMap state = getValueAt(configurationDescriptor, "state", path, AbstractTalsatraMap.class);
    AbstractTalsatraMap rootPropertyState = getValueAt(state, "root", path + ".state", AbstractTalsatraMap.class);
    String rootStatePath = String.format("ConfigurationDescriptor.%s.%s", "state", "root");
    assertIsPropertyState(rootPropertyState, rootStatePath);
  }

  /**
   * A missing or null "#t" throws a RuntimeException here instead of reaching TypeReference.parse.
   * A "#t" that is not a String fails the cast with ClassCastException.
   */
  public static TypeReference getType(final AbstractTalsatraMap<? extends Value> dict) {
    String typeRefString = (String) dict.getAtKey("#t");
    if (typeRefString == null)  {
      throw new RuntimeException("Object does not conform to the expected format.");
    }
    TypeReference typeRef = TypeReference.parse(typeRefString);
    return typeRef;
  }

  public static TypeReference getType(Value propertyState) {
    // The payload must be a Dictionary that can also be used as an AbstractTalsatraMap, or one of
    // the casts throws ClassCastException.
    Dictionary propertyStateDictionary = (Dictionary) propertyState.getValue();
    return getType((AbstractTalsatraMap) propertyStateDictionary);
  }

  public static Value<Dictionary> localTypeValue(Dictionary value, TypeReference typeRef) {
    return uiFormValue(Type.DICTIONARY.valueOf(value), typeRef);
  }

  public static Value<Dictionary> localTypeValue(Value value, TypeReference typeRef) {
    // Converts any Value to a dictionary under the default session before wrapping it, so the
    // caller's value need not already be a dictionary.
    return uiFormValue(Type.DICTIONARY.cast(value, DefaultSession.getDefaultSession()), typeRef);
  }

  public static Value<Dictionary> stringValue(String stringValue) {
    return uiFormValueFromTalsatraStorageValue(stringValue, Type.STRING, SystemType.STRING);
  }

  public static Value<Dictionary> expressionValue(String exprStringValue) {
    return uiFormValueFromTalsatraStorageValue(exprStringValue, Type.EXPRESSION, SystemType.EXPRESSION);
  }

  public static Value<Dictionary> integerValue(Integer integerValue) {
    return uiFormValueFromTalsatraStorageValue(integerValue, Type.INTEGER, SystemType.INTEGER);
  }

  public static Value<Dictionary> doubleValue(Double doubleValue) {
    return uiFormValueFromTalsatraStorageValue(doubleValue, Type.DOUBLE, SystemType.DOUBLE);
  }

  /**
   * Shared path for the typed factories: a null argument becomes the typed null of talsatraType,
   * and "#t" is the name derived from systemType.
   */
  private static Value<Dictionary> uiFormValueFromTalsatraStorageValue (Object talsatraStorageValue, Type talsatraType, SystemType systemType) {
    Value talsatraValue = getTalsatraValue(talsatraStorageValue, talsatraType);
    return uiFormValue(talsatraValue, TypeReference.from(systemType));
  }

  private static Value<Dictionary> uiFormValue(Value<?> value, SystemType systemType) {
    return uiFormValue(value, TypeReference.from(systemType));
  }

  /**
   * Always writes an empty "#e" list, so values built here carry no errors.
   */
  private static Value<Dictionary> uiFormValue(Value<?> value, TypeReference typeRef) {
    return FluentDictionary.create()
        .put("#t", Type.STRING.valueOf(typeRef.toString()))
        .put("#e", Type.LIST_OF_STRING.valueOf(new String[0]))
        .put("#v", value)
        .toValue();
  }

  /**
   * A null storage value becomes the typed null of the given Talsatra type, so "#v" keeps its type
   * instead of being untyped.
   */
  private static Value getTalsatraValue(Object storageValue, Type type) {
    Value talsatraValue;
    if (storageValue == null)  {
      talsatraValue = type.nullValue();
    } else {
      talsatraValue = type.valueOf(storageValue);
    }
    return talsatraValue;
  }

  public static Value<Dictionary> value(TypeReference typeRef, Value<?> value, List<String> errors) {
    FluentDictionary builder = FluentDictionary.create()
        .put("#t", Type.STRING.valueOf(typeRef.toString()));

    // errors is copied into a String array, so later changes to the list do not affect the result;
    // a null list throws NullPointerException.
    builder.put("#e", Type.LIST_OF_STRING.valueOf(errors.toArray(new String[0])));
    builder.put("#v", value);

    return builder.toValue();
  }

  public static Value<Dictionary> value(TypeReference typeRef, Value<?> value) {
    return value(typeRef, value, new ArrayList<>());
  }

  public static Value valueFromTalsatraStorageValue(Object talsatraStorageValue, Type talsatraType, SystemType systemType) {
    return uiFormValueFromTalsatraStorageValue(talsatraStorageValue, talsatraType, systemType);
  }

  public static Value<Dictionary> booleanValue(boolean value) {
    return uiFormValue(Type.getBooleanValue(value), SystemType.BOOLEAN);
  }

  public static Value<Dictionary> booleanValue(Integer value) {
    // The Integer is wrapped as an INTEGER value and then cast to BOOLEAN under the default
    // session, so the Talsatra cast rules decide which integers count as true.
    Value<Integer> talsatraBooleanValue = (Value<Integer>) Type.BOOLEAN.cast(Type.INTEGER.valueOf(value), DefaultSession.getDefaultSession());
    return uiFormValue(talsatraBooleanValue, SystemType.BOOLEAN);
  }

  /**
   * Checks that "#t" is a String, "#e" exists (its content is not checked) and "#v" exists. The
   * check recurses only when the type is local and "#v" is non-null. Each key of that object must
   * then hold a property state itself, checked at basePath plus "." plus the key.
   */
  private static void assertIsPropertyState(Object propertyStateAsObject, String basePath) {
    AbstractTalsatraMap propertyState = cast(propertyStateAsObject, AbstractTalsatraMap.class, basePath);
    String typeRefAsString = getValueAt(propertyState, "#t", basePath, String.class);
    if (!propertyState.containsKey("#e")) {
      throw new IllegalStateException("#e property was missing at " + basePath);
    }

    TypeReference typeRef = TypeReference.parse(typeRefAsString);

    Object value = getValueAt(propertyState, "#v", basePath);

    // if this is an object, we should recurse into it and begin asserting that everything below is also a propertyState
    if (typeRef.isLocalType() && value != null) {
      // This cast is unchecked, so a local-type "#v" that is not a map throws ClassCastException
      // rather than IllegalStateException.
      AbstractTalsatraMap valueMap = (AbstractTalsatraMap) value;

      // recurse into each key
      for (Object keyAsObject : valueMap.keySet()) {
        String key = (String) keyAsObject;
        // A "#t" key inside an object's value map is rejected, so a property state cannot sit
        // directly where an object's fields are expected.
        if ("#t".equals(key)) {
          throw new IllegalStateException("#t key should not be present in object at " + basePath);
        }

        Object entryValue = valueMap.getAtKey(key);
        assertIsPropertyState(entryValue, basePath + "." + key);
      }
    }
  }

  private static Object getValueAt(AbstractTalsatraMap map, String key, String basePath) {
    // containsKey separates a missing key, which throws, from a key present with a null value,
    // which is returned as null.
    if (!map.containsKey(key)) {
      throw new IllegalStateException(String.format("%s key was missing at %s", key, basePath));
    }

    Object value = map.getAtKey(key);
    return value;
  }

  private static <T> T getValueAt(AbstractTalsatraMap map, String key, String basePath, Class<T> clazz) {
    Object value = getValueAt(map, key, basePath);
    // The key is appended so a type error names the exact location, such as
    // "ConfigurationDescriptor.state.root".
    String path = basePath + "." + key;
    return cast(value, clazz, path);
  }

  private static <T> T cast(Object value, Class<T> clazz, String path) {
    // isInstance is false for null, so a null value always fails here and the message reports its
    // type as null.
    if (!clazz.isInstance(value)) {
      throw new IllegalStateException(String.format("Value at %s was of type %s, but expected it to be of type %s", path, value == null ? null : value.getClass(), clazz));
    }

    return (T) value;
  }

  /**
   * Reads "#v" without checking the property-state format and assumes the payload is a Dictionary
   * that can be used as an AbstractTalsatraMap.
   */
  public static Value<?> getStorageValue(Value propertyState) {
    AbstractTalsatraMap<? extends Value> propertyStateDict = (AbstractTalsatraMap) (Dictionary) propertyState.getValue();
    return (Value<?>) propertyStateDict.get("#v");
  }
}
