/*
 * Walks the "state" tree of a stored-form configuration descriptor, guided by its "types" map, and
 * rebuilds it property by property. transformState derives the root type from the state, looks up
 * that type's descriptor and hands both to convert. convert dispatches on the value and the target
 * type reference: expression values and system types go to the abstract leaf hooks that subclasses
 * supply, while list and local types call back into convert for each item or property. Local-type
 * properties are matched by key against the descriptor's properties. The "types" and "state"
 * values are read once in the constructor and shared by all later calls.
 */
package com.torneno.connectedsystems.templateframework.transformations.legacy;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.Utils;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class StoredFormStateTransformer {
  /**
   * Maps unqualified local type names to their descriptors and is consulted only through
   * getLocalType.
   */
  protected final Value<AbstractTalsatraMap<? extends Value>> types;
  /**
   * The stored state to transform. It may be null or empty, in which case transformState returns a
   * null dictionary.
   */
  protected final Value<AbstractTalsatraMap<? extends Value>> state;

  /**
   * Package-private, so only transformers in this package can extend the class.
   */
  StoredFormStateTransformer(AbstractTalsatraMap<? extends Value> configurationDescriptorInStoredForm) {
    types = configurationDescriptorInStoredForm.get("types");
    state = configurationDescriptorInStoredForm.get("state");
  }

  public Value transformState() {
    // Both a null or empty Value and a present but empty map short-circuit to a null dictionary
    // before any type lookup.
    if (!(IsNullOrEmpty.isNullOrEmpty(state) || state.getValue().isEmpty())) {
      // The root type's descriptor must exist in types, or getLocalType throws
      // IllegalStateException.
      TypeReference rootType = Utils.getCstfObjectType(state.getValue());
      AbstractTalsatraMap<? extends Value> rootTypePropertyDescriptor = getLocalType(rootType);
      return convert(state, rootType, rootTypePropertyDescriptor);
    } else {
      return Type.DICTIONARY.nullValue();
    }
  }

  protected abstract Value convertSystemTypeProperty(Value value, SystemType targetTypeReference,
      AbstractTalsatraMap<? extends Value> propertyDescriptor);

  protected abstract Value convertExpressionProperty(Value value, TypeReference targetTypeReference,
      AbstractTalsatraMap<? extends Value> propertyDescriptor);

  /**
   * This recursively converts the value based on the target type reference
   */
  public Value convert(Value valueToConvert, TypeReference targetTypeReference,
      AbstractTalsatraMap<? extends Value> propertyDescriptor) {

    // The expression check comes first, so an expression value always goes to
    // convertExpressionProperty, whatever the target type is.
    if (Type.EXPRESSION.equals(valueToConvert.getType())) {
      return convertExpressionProperty(valueToConvert, targetTypeReference, propertyDescriptor);
    } else if (targetTypeReference.isSystemType()) {
      return convertSystemTypeProperty(valueToConvert, targetTypeReference.toSystemType(), propertyDescriptor);
    } else if (targetTypeReference.isListType()) {
      return convertListType(valueToConvert, targetTypeReference, propertyDescriptor);
    } else if (targetTypeReference.isLocalType()) {
      return convertLocalType(valueToConvert, targetTypeReference, propertyDescriptor);
    } else {
      // Reached only for a type reference that is not a system, list or local type.
      throw new IllegalArgumentException("Invalid Target Type Reference");
    }
  }

  /**
   * The value to convert is a dictionary with elements that would need to be converted in place
   */
  public Value convertLocalType(Value valueToConvert, TypeReference targetTypeReference,
      AbstractTalsatraMap<? extends Value> propertyDescriptor) {
    AbstractTalsatraMap<? extends Value> valueAsMap;
    try {
      // A null reference or a null value returns a null dictionary without consulting the type
      // descriptor.
      if (valueToConvert == null || valueToConvert.isNull()) {
        return Type.DICTIONARY.nullValue();
      } else {
        valueToConvert = Type.DICTIONARY.cast(valueToConvert, DefaultSession.getDefaultSession());
      }
    } catch (TypeCastException e) {
      // When the cast fails, the error names the local type, the target "Dictionary" and the
      // source type name.
      Type valueType = valueToConvert.getType();
      String fromType = valueType.getTypeName();
      String toType = "Dictionary";
      String localTypeName = targetTypeReference.getUnqualifiedTypeName();
      throw new TalsatraRuntimeException(ErrorCode.CSTF_INVALID_CAST_EXCEPTION, localTypeName, toType, fromType);
    }
    valueAsMap = (AbstractTalsatraMap) valueToConvert.getValue();
    FluentDictionary castedFormBuilder = FluentDictionary.create();
    // getLocalType throws if the type is missing from types. getProperties accepts either a list
    // of dictionaries or a single dictionary.
    AbstractTalsatraMap<? extends Value>[] props = getProperties(getLocalType(targetTypeReference));

    if (props != null) {
      // Collectors.toMap throws IllegalStateException if two property descriptors share the same
      // key.
      Map<String, AbstractTalsatraMap<? extends Value>> propsAsMap = Arrays.stream(props)
          .collect(Collectors.toMap(prop -> {
            Value propKey = prop.get("key");
            return (String) propKey.getValue();
          }, Function.identity()));

      // The loop follows the value's keys, not the descriptors: keys with no descriptor are
      // dropped, and declared properties missing from the value are not added to the result.
      for (Map.Entry<String, ? extends Value> entry : valueAsMap.entrySet()) {
        AbstractTalsatraMap<? extends Value> propAsValue = propsAsMap.get(entry.getKey());
        if (propAsValue != null && !propAsValue.isNull()) {
          String propertyTypeRefAsString = (String) propAsValue.getAtKey("type");
          TypeReference propertyTypeRef = TypeReference.parse(propertyTypeRefAsString);
          // The value is devarianted first so that the expression check in convert sees its
          // underlying type.
          Value sourceValue = Devariant.devariant(entry.getValue());
          // The recursion goes through convert, so a subclass override of convert applies at every
          // nesting level.
          Value convertedValue = convert(sourceValue, propertyTypeRef, propAsValue);
          castedFormBuilder.put(entry.getKey(), convertedValue);
        }
      }
    }

    return castedFormBuilder.toValue();
  }

  public Value convertListType(Value valueToConvert, TypeReference targetTypeReference,
      AbstractTalsatraMap<? extends Value> propertyDescriptor) {
    // A null or empty list returns the target type's default null value before the item type is
    // read.
    if (IsNullOrEmpty.isNullOrEmpty(valueToConvert)) {
      return Utils.getDefaultNullValueForType(targetTypeReference);
    }

    // The first generic argument is taken as the element type that every item is converted to.
    TypeReference itemTypeRef = (TypeReference) targetTypeReference.getGenericTypeArguments().get(0);
    Value<?> unwrappedValueToConvert = unwrapList(valueToConvert);
    Object[] unwrappedValuesAsArray;
    // System-type items are copied as raw objects, while all other items must cast to a list of
    // dictionaries.
    if (itemTypeRef.isSystemType()) {
      unwrappedValuesAsArray = unwrappedValueToConvert.getValue() == null ? null
          : Arrays.stream((Object[]) unwrappedValueToConvert.getValue()).toArray(Object[]::new);
    } else {
      Dictionary[] unwrappedValuesAsDictArray =
          (Dictionary[]) Type.LIST_OF_DICTIONARY.cast(unwrappedValueToConvert, DefaultSession.getDefaultSession())
              .getValue();
      unwrappedValuesAsArray = unwrappedValuesAsDictArray;
    }

    // When the unwrapped value holds no array, the result is the same typed null list as the
    // default for the target type.
    if (unwrappedValuesAsArray == null) {
      return Utils.getDefaultNullValueForType(targetTypeReference);
    }

    // Each item is converted with the list's own property descriptor and keeps its index. For
    // example, a list of three texts gives three results from convertSystemTypeProperty in the
    // same order.
    Object[] convertedValueAsArray = new Object[unwrappedValuesAsArray.length];
    for (int i = 0; i < unwrappedValuesAsArray.length; i++) {
      if (unwrappedValuesAsArray[i] instanceof Value) {
        // Items that are themselves Values are unwrapped, so each one is passed on as its raw
        // object.
        unwrappedValuesAsArray[i] = Utils.unwrapValue((Value) unwrappedValuesAsArray[i]);
      }
      convertedValueAsArray[i] = convert(Value.valueOf(unwrappedValuesAsArray[i]), itemTypeRef, propertyDescriptor);
    }
    // The converted items are wrapped back into a list-state dictionary for the target list type.
    return Utils.getListValueDictionary(targetTypeReference, Value.valueOf(convertedValueAsArray));
  }

  private Value unwrapList(Value valueToUnwrap) {
    // An immutable map (Type.MAP) is refused outright, and only a mutable Dictionary is unwrapped.
    if (Type.MAP.equals(valueToUnwrap.getType())) {
      throw new IllegalStateException("CSTF List object was expected to be a Dictionary, but found ImmutableDictionary.");
    } else if (Type.DICTIONARY.equals(valueToUnwrap.getType())) {
      Map wrappedValue = (Map) valueToUnwrap.getValue();
      // A dictionary without "#v" is treated as the list itself, and one with "#v" yields that
      // entry. Values that are not dictionaries pass through unchanged.
      if (!wrappedValue.containsKey("#v")) {
        return Value.valueOf(wrappedValue);
      }
      return Value.valueOf(wrappedValue.get("#v"));
    }
    return valueToUnwrap;
  }

  private AbstractTalsatraMap<? extends Value>[] getProperties(AbstractTalsatraMap<? extends Value> localTypeDescriptor) {
    Value props = localTypeDescriptor.get("properties");
    Value devariantProps = Devariant.devariant(props);
    // Properties are stored either as a list of dictionaries or, for a single property, as one
    // dictionary, which is wrapped into a one-element array. Any other type throws.
    if (Type.LIST_OF_DICTIONARY.equals(devariantProps.getType())) {
      AbstractTalsatraMap<? extends Value>[] castToTalsatraMap = (AbstractTalsatraMap<? extends Value>[]) devariantProps.getValue();
      return castToTalsatraMap;
    } else if (Type.DICTIONARY.equals(devariantProps.getType())) {
      Value dictionaryList = Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[]{(Dictionary) devariantProps.getValue()});
      AbstractTalsatraMap<? extends Value>[] castToTalsatraMap = (AbstractTalsatraMap<? extends Value>[]) dictionaryList.getValue();
      return castToTalsatraMap;
    } else {
      throw new IllegalArgumentException("Invalid type for transforming: " + props.getType());
    }
  }

  private AbstractTalsatraMap<? extends Value> getLocalType(TypeReference targetTypeReference) {
    String typeKey = targetTypeReference.getUnqualifiedTypeName();
    // Descriptors are keyed by the unqualified type name, so the qualifier of the reference plays
    // no part in the lookup.
    AbstractTalsatraMap<? extends Value> localType = (AbstractTalsatraMap<? extends Value>) types.getValue().getAtKey(typeKey);
    if (localType == null) {
      throw new IllegalStateException("LocalType " + typeKey + " not found. Make sure it is provided when generating the property state.");
    }
    return localType;
  }
}
