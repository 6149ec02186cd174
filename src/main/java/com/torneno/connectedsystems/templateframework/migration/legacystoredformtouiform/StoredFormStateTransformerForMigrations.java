/*
 * Converts the "state" of a stored configuration descriptor by walking the value alongside type
 * references. transformState reads the root type from the state's "#t" entry and calls convert.
 * convert sends expressions and system-typed values to the two abstract hooks, and recurses
 * through lists item by item and through local types property by property. Local type descriptors
 * are looked up in the "types" map, which the constructor captures and nothing changes afterwards.
 * UtilsForMigrations supplies the {#t, #v, #e} and {#t, #v} dictionary builders and the per-type
 * null defaults.
 */
package com.torneno.connectedsystems.templateframework.migration.legacystoredformtouiform;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.CstfObjectUtils;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Subclasses must supply the system-type and expression hooks. They may also override
 * convertListType and convertLocalType, because the recursive convert dispatches through these
 * public methods.
 */
public abstract class StoredFormStateTransformerForMigrations {

  /**
   * Map from unqualified local type names to type descriptors, read by getLocalType whenever a
   * local type is converted.
   */
  protected final Value<AbstractTalsatraMap<? extends Value>> types;
  /**
   * Root state object; its "#t" entry names the type that transformState starts from.
   */
  protected final Value<AbstractTalsatraMap<? extends Value>> state;

  protected StoredFormStateTransformerForMigrations(AbstractTalsatraMap<? extends Value> configurationDescriptorInStoredForm) {
    this.types = configurationDescriptorInStoredForm.get("types");

    this.state = configurationDescriptorInStoredForm.get("state");
  }

  /**
   * Converts the state of the StoredForm Configuration Descriptor into an Object
   * that is suitable for storage and consumption by the UIForm.
   */
  public Value transformState() {
    TypeReference rootType = UtilsForMigrations.getCstfObjectType(state.getValue());
    // The whole state value, not just its "#v" entry, is passed to convert together with the root
    // type.
    return convert(state, rootType);
  }

  /**
   * Converts a system type value that's stored in a StoredForm state into the appropriate Object
   * that will be stored in UIForm state.
   */
  protected abstract Value convertSystemTypeProperty(Value propertyToConvert, SystemType systemTypeToConvertInto);

  protected abstract Value convertExpressionProperty(Value propertyToConvert, TypeReference targetTypeReference);

  /**
   * Converts a value from the StoredForm Configuration Descriptor into an Object
   * that is suitable for storage and consumption by the UIForm.
   *
   * For example, the given valueToConvert may be of type <pre>com.talsatra.demo.contact.PhoneNumber</pre> and value
   * could be represented in a UIForm Configuration Descriptor as
   * <pre>
   *  <code>
   *  {
   *       #t: "com.talsatra.demo.contact.PhoneNumber",
   *       #v: { #t: "LOCAL!com.talsatra.demo.contact.PhoneNumber" ,
   *              #v: { #t: "STRING", #v: "phonenum" },
   *              #e: []
   *           },
   *       #e: []
   *  }
   *  </code>
   *  </pre>
   * {@link #transformState} only handles converting the top level state; this method descends recursively to
   * handle more complex types.
   */
  public Value convert(Value valueToConvert, TypeReference targetTypeReference) {
    // This check runs before the target type is examined, so an expression value always goes to
    // the expression hook, even when the target is a list or a local type.
    if (Type.EXPRESSION.equals(valueToConvert.getType())) {
      return convertExpressionProperty(valueToConvert, targetTypeReference);
    }

    // The checks run in the order system, list, local. A reference that is none of these falls
    // through to the exception below.
    if (targetTypeReference.isSystemType()) {
      return convertSystemTypeProperty(valueToConvert, targetTypeReference.toSystemType());
    } else if (targetTypeReference.isListType()) {
      return convertListType(valueToConvert, targetTypeReference);
    } else if (targetTypeReference.isLocalType()) {
      return convertLocalType(valueToConvert, targetTypeReference);
    }

    throw new IllegalArgumentException("Invalid Target Type Reference");
  }

  public Value convertLocalType(Value valueToConvert, TypeReference targetTypeReference) {
    AbstractTalsatraMap<? extends Value> valueAsMap;
    try {
      // A null Java reference or a null Value short-circuits to a null dictionary before any cast
      // is tried.
      if (valueToConvert == null || valueToConvert.isNull()) {
        return Type.DICTIONARY.nullValue();
      }
      // A failed cast is rethrown as a TalsatraRuntimeException carrying the local type name, the
      // target "Dictionary" and the source type name.
      valueToConvert = Type.DICTIONARY.cast(valueToConvert, DefaultSession.getDefaultSession());
    } catch (TypeCastException e) {
      Type valueType = valueToConvert.getType();
      String fromType = valueType.getTypeName();
      String toType = "Dictionary";
      String localTypeName = targetTypeReference.getUnqualifiedTypeName();
      throw new TalsatraRuntimeException(ErrorCode.CSTF_INVALID_CAST_EXCEPTION, localTypeName, toType, fromType);
    }
    valueAsMap = (AbstractTalsatraMap<? extends Value>) valueToConvert.getValue();

    FluentDictionary castedFormBuilder = FluentDictionary.create();
    // Throws IllegalStateException when the type name is absent from the types map.
    AbstractTalsatraMap<? extends Value> localTypeDescriptor = getLocalType(targetTypeReference);
    AbstractTalsatraMap<? extends Value>[] props = getProperties(localTypeDescriptor);
    if (props == null) {
      return castedFormBuilder.toValue();
    }
    // Indexes the property descriptors by their "key" string. Collectors.toMap throws
    // IllegalStateException if two properties share a key.
    Map<String, AbstractTalsatraMap<? extends Value>> propsAsMap = Arrays.stream(props)
      .collect(Collectors.toMap(
        prop -> {
          Value propKey = prop.get("key");
          return (String) propKey.getValue();
        },
        Function.identity()));

    // The loop walks the value's entries, not the type's properties. Properties with no entry in
    // the value therefore never appear in the result.
    for (Map.Entry<String, ? extends Value> entry : valueAsMap.entrySet()) {
      AbstractTalsatraMap<? extends Value> propAsValue = propsAsMap.get(entry.getKey());
      if (propAsValue == null || propAsValue.isNull()) {
        // Entries without a matching property in the local type are left out of the result.
        continue;
      }
      // The property's "type" string is parsed here, so the recursive convert can descend into
      // nested lists or local types.
      String propertyTypeRefAsString = (String) propAsValue.getAtKey("type");

      TypeReference propertyTypeRef = TypeReference.parse(propertyTypeRefAsString);

      // Devarianting first lets convert see the real underlying type, for example an expression
      // that sits inside a variant.
      Value sourceValue = UtilsForMigrations.devariant(entry.getValue());
      Value convertedValue = convert(sourceValue, propertyTypeRef);
      castedFormBuilder.put(entry.getKey(), convertedValue);
    }
    return castedFormBuilder.toValue();
  }

  public Value convertListType(Value valueToConvert, TypeReference targetTypeReference) {
    // A null or empty list returns the type's default, which for a list is a {#t, #v} dictionary
    // holding a typed null list.
    if (IsNullOrEmpty.isNullOrEmpty(valueToConvert)) {
      return UtilsForMigrations.getDefaultNullValueForType(targetTypeReference);
    }
    // The first generic argument is taken as the item type, so the target must carry at least one
    // type argument.
    TypeReference itemTypeRef = (TypeReference) targetTypeReference.getGenericTypeArguments().get(0);

    // Strips a "#v" wrapper when there is one, leaving the raw list.
    Value<?> unwrappedValueToConvert = unwrapList(valueToConvert);
    Object[] unwrappedValuesAsArray;
    // System-typed items are used as the raw array. Any other items are cast to a list of
    // dictionaries so that each one can be converted as a local type.
    if (itemTypeRef.isSystemType()) {
      unwrappedValuesAsArray = (Object[]) unwrappedValueToConvert.getValue();
    } else {
      Dictionary[] unwrappedValuesAsDictArray = (Dictionary[]) Type.LIST_OF_DICTIONARY.cast(unwrappedValueToConvert, DefaultSession.getDefaultSession()).getValue();

      unwrappedValuesAsArray = unwrappedValuesAsDictArray;
    }

    // A null array gives the same typed null list as the default for the target type.
    if (unwrappedValuesAsArray == null) {
      return UtilsForMigrations.getDefaultNullValueForType(targetTypeReference);
    }

    Object[] convertedValueAsArray = new Object[unwrappedValuesAsArray.length];
    for (int i = 0; i < unwrappedValuesAsArray.length; i++) {
      // Items that are still wrapped in a Value are unwrapped before conversion
      if (unwrappedValuesAsArray[i] instanceof Value) {
        // The unwrapped item replaces the original entry in the source array.
        unwrappedValuesAsArray[i] = UtilsForMigrations.unwrapValue((Value) unwrappedValuesAsArray[i]);
      }
      // The raw item is rewrapped with Value.valueOf so that convert can dispatch on its type.
      convertedValueAsArray[i] = convert(Value.valueOf(unwrappedValuesAsArray[i]), itemTypeRef);
    }
    // Wraps the converted array as {#t: type string, #v: array}. The subclass may rewrap this
    // result.
    return UtilsForMigrations.getListValueDictionary(targetTypeReference, Value.valueOf(convertedValueAsArray));
  }

  private Value unwrapList(Value valueToUnwrap) {
    // Immutable MAP values are rejected outright rather than unwrapped.
    if (Type.MAP.equals(valueToUnwrap.getType())) {
      throw new IllegalStateException("CSTF List object was expected to be a Dictionary, but found ImmutableDictionary.");
    }

    // Examples: {#v: [x, y]} gives [x, y], while {a: 1} has no "#v" and is returned as a
    // dictionary value itself. Values that are not dictionaries pass through unchanged.
    if (Type.DICTIONARY.equals(valueToUnwrap.getType())) {
      Map wrappedValue = (Map) valueToUnwrap.getValue();
      if (!wrappedValue.containsKey("#v")) {
        return Value.valueOf(wrappedValue);
      }
      return Value.valueOf(wrappedValue.get("#v"));
    }

    return valueToUnwrap;
  }

  private AbstractTalsatraMap<? extends Value>[] getProperties(AbstractTalsatraMap<? extends Value> localTypeDescriptor) {
    Value props = localTypeDescriptor.get("properties");
    // The "properties" entry may be variant-wrapped, so its type is checked only after
    // devarianting.
    Value devariantProps = Devariant.devariant(props);
    if (Type.LIST_OF_DICTIONARY.equals(devariantProps.getType())) {
      AbstractTalsatraMap<? extends Value>[] castToTalsatraMap = (AbstractTalsatraMap<? extends Value>[]) devariantProps.getValue();
      return castToTalsatraMap;
    } else if (Type.DICTIONARY.equals(devariantProps.getType())) {
      // A lone property dictionary becomes a one-element list, so callers always receive an array.
      Value dictionaryList = Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[]{(Dictionary) devariantProps.getValue()});
      AbstractTalsatraMap<? extends Value>[] castToTalsatraMap = (AbstractTalsatraMap<? extends Value>[]) dictionaryList.getValue();
      return castToTalsatraMap;
    }
    // The message reports the type as it was before devarianting.
    throw new IllegalArgumentException("Invalid type for transforming: " + props.getType());
  }

  private AbstractTalsatraMap<? extends Value> getLocalType(TypeReference targetTypeReference) {
    String typeKey = targetTypeReference.getUnqualifiedTypeName();
    // The lookup key is the unqualified name only, not the full type reference string.
    AbstractTalsatraMap<? extends Value> localType = (AbstractTalsatraMap<? extends Value>) types.getValue().getAtKey(typeKey);
    if (localType == null) {
      throw new IllegalStateException(String.format(
        "LocalType %s not found. Make sure it is provided when generating the property state.",
        typeKey));
    }
    return localType;
  }

  /**
   * Static helpers shared by the transformer and its subclasses.
   */
  public static final class UtilsForMigrations {

    private UtilsForMigrations() {
    }

    public static TypeReference getCstfObjectType(AbstractTalsatraMap<? extends Value> dict) {
      // Reads "#t" as a String and parses it into a TypeReference.
      String typeRefString = (String) dict.getAtKey("#t");
      TypeReference typeRef = TypeReference.parse(typeRefString);
      return typeRef;
    }

    public static Value getStateAsValue(AbstractTalsatraMap configurationDescriptor) {
      return (Value) CstfObjectUtils.getAtPath(configurationDescriptor, new PropertyPath("state"));
    }

    public static Value getTypeAsValue(AbstractTalsatraMap configurationDescriptor) {
      return (Value) CstfObjectUtils.getAtPath(configurationDescriptor, new PropertyPath("types"));
    }

    public static Value devariant(Value value) {
      return Devariant.devariant(value);
    }

    /**
     * Unchecked cast of the devarianted payload to whatever type the caller expects.
     */
    public static <T> T unwrapValue(Value value) {
      return (T) devariant(value).getValue();
    }

    /**
     * Builds {#t: type string, #e: errors as a list of strings, #v: value}.
     */
    public static Value<Dictionary> buildPropertyStateDictionary(
        TypeReference typeRef,
        Value<?> value,
        List<String> errors) {
      return DictionaryBuilder.builder()
          .add("#t", Type.STRING.valueOf(typeRef.toString()))
          .add("#e", Type.LIST_OF_STRING.valueOf(errors.toArray(new String[0])))
          .add("#v", value)
          .buildValue();
    }

    public static Value<Dictionary> buildPropertyStateDictionary(TypeReference typeRef, Value<?> value) {
      // Same as above, with an empty error list.
      return buildPropertyStateDictionary(typeRef, value, new ArrayList<>(0));
    }

    /**
     * Local types default to a null dictionary. Lists default to a {#t, #v} dictionary holding a
     * typed null list. EXPRESSION defaults to a NULL value, and any other system type defaults to
     * its mapped Talsatra type's null.
     */
    public static Value<?> getDefaultNullValueForType(TypeReference typeReference) {
      // Order matters here: local types, then lists, then EXPRESSION, then any other system type.
      if (typeReference.isLocalType()) {
        return Type.DICTIONARY.nullValue();
      }

      if (typeReference.isListType()) {
        TypeReference itemTypeRef = (TypeReference) typeReference.getGenericTypeArguments().get(0);
        Value<?> nullValue;
        if (itemTypeRef.isSystemType()) {
          // A system item type gets its mapped Talsatra type's list null. Any other item type gets
          // a null list of dictionaries.
          nullValue = Convert.CstfSystemTypes.getTalsatraType(itemTypeRef.toSystemType()).listOf().nullValue();
        } else {
          nullValue = Type.LIST_OF_DICTIONARY.nullValue();
        }
        return getListValueDictionary(typeReference, nullValue);
      }

      // Compares the reference's string form with the enum name, so only an exact "EXPRESSION"
      // text matches.
      if (SystemType.EXPRESSION.name().equals(typeReference.toString())) {
        return Type.NULL.nullValue();
      }

      return Convert.CstfSystemTypes.getTalsatraType(typeReference.toSystemType()).nullValue();
    }

    public static Value<Dictionary> getListValueDictionary(TypeReference propertyTypeRef, Value<?> value) {
      // Unlike buildPropertyStateDictionary, this dictionary has only "#t" and "#v", with no "#e"
      // entry.
      return Type.DICTIONARY.valueOf(new Dictionary(
          new String[]{"#t", "#v"},
          new Value[]{Type.STRING.valueOf(propertyTypeRef.toString()), value}));
    }
  }
}
