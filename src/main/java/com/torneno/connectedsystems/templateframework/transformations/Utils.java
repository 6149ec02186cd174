/*
 * Helpers for configuration descriptors and property-state values. They parse "#t" type
 * references, fetch the top-level "state" and "types" entries through CstfObjectUtils path
 * lookups, and unwrap variants with Devariant. They also build "#t"/"#e"/"#v" dictionaries with
 * DictionaryBuilder and choose a typed null value for a type reference, wrapping list nulls in a
 * "#t"/"#v" dictionary.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

public final class Utils {
  private Utils() {}

  /**
   * Unlike UIForm.getType, there is no null check, so a missing "#t" is passed straight to
   * TypeReference.parse.
   */
  public static TypeReference getCstfObjectType(final AbstractTalsatraMap<? extends Value> dict) {
    String typeRefString = (String) dict.getAtKey("#t");
    TypeReference typeRef = TypeReference.parse(typeRefString);
    return typeRef;
  }

  public static Value getStateAsValue(AbstractTalsatraMap configurationDescriptor) {
    return (Value) CstfObjectUtils.getAtPath(configurationDescriptor, new PropertyPath(new Object[]{"state"}));
  }

  public static Value getTypeAsValue(AbstractTalsatraMap configurationDescriptor) {
    return (Value) CstfObjectUtils.getAtPath(configurationDescriptor, new PropertyPath(new Object[]{"types"}));
  }

  public static Value devariant(Value value) {
    return Devariant.devariant(value);
  }

  /**
   * The cast is unchecked, so a wrong T surfaces as ClassCastException where the caller assigns
   * the result.
   */
  public static <T> T unwrapValue(Value value) {
    return (T) devariant(value).getValue();
  }

  public static Value<Dictionary> buildPropertyStateDictionary(TypeReference typeRef, Value<?> value, List<String> errors) {
    return DictionaryBuilder.builder()
        .add("#t", Type.STRING.valueOf(typeRef.toString()))
        .add("#e", Type.LIST_OF_STRING.valueOf(errors.toArray(new String[0])))
        .add("#v", value)
        .buildValue();
  }

  public static Value<Dictionary> buildPropertyStateDictionary(TypeReference typeRef, Value<?> value) {
    return buildPropertyStateDictionary(typeRef, value, new ArrayList<>(0));
  }

  /**
   * Local types get a null dictionary. List types get a typed null list wrapped in a "#t"/"#v"
   * dictionary. EXPRESSION gets the untyped NULL. Every other type gets the null of the Talsatra
   * type mapped from its system type.
   */
  public static Value<?> getDefaultNullValueForType (TypeReference typeReference) {
    // Order matters: local and list types are handled before the EXPRESSION name comparison, so
    // only the remaining types reach toSystemType in the last branch.
    if (typeReference.isLocalType()) {
      return Type.DICTIONARY.nullValue();
    } else if (typeReference.isListType()) {
      // The first generic argument is taken as the item type. For a list of a system type the null
      // comes from that type's list type, and for any other item type it is a null list of
      // dictionaries.
      TypeReference itemTypeRef = (TypeReference) typeReference.getGenericTypeArguments().get(0);
      Value<?> nullValue;
      if (itemTypeRef.isSystemType()) {
        nullValue = Convert.CstfSystemTypes.getTalsatraType(itemTypeRef.toSystemType()).listOf().nullValue();
      } else {
        nullValue = Type.LIST_OF_DICTIONARY.nullValue();
      }
      return getListValueDictionary(typeReference, nullValue);
    } else if (SystemType.EXPRESSION.name().equals(typeReference.toString())) {
      return Type.NULL.nullValue();
    } else {
      return Convert.CstfSystemTypes.getTalsatraType(typeReference.toSystemType()).nullValue();
    }
  }

  /**
   * Builds only "#t" and "#v", with no "#e" entry, unlike the property-state builders.
   */
  public static Value<Dictionary> getListValueDictionary(TypeReference propertyTypeRef, Value<?> value) {
    return Type.DICTIONARY.valueOf(new Dictionary(
        new String[]{"#t", "#v"},
        new Value[]{Type.STRING.valueOf(propertyTypeRef.toString()), value}));
  }
}
