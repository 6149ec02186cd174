/*
 * Turns SDK configuration objects into Talsatra values that the UI form can read. The public entry
 * points are convertConfigurationDescriptor and convertPropertyState. Both hand nested fields to
 * the private convert, which chooses a converter by runtime class and recurses through convertMap,
 * convertList, convertChoice, convertLocalTypeDescriptor and back into convertPropertyState.
 * Values of system type pass through the injected SystemTypeMarshaller before the Talsatra
 * conversion. Map values are unwrapped to plain Java objects before they are converted. Any class
 * that convert does not handle raises IllegalStateException.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TalsatraValuePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.EncryptedTextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ParagraphPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Converts SDK configuration objects into Talsatra values for the UI form. Descriptors, property
 * states, local type descriptors and choices become dictionaries, and lists become list-of-variant
 * values. Each object is handled by its runtime class.
 */
public final class TransformFromJavaConfigurationFormToUIForm {

  /**
   * Set once by the package-private constructor and read only in the system-type branch of
   * convertPropertyState.
   */
  private SystemTypeMarshaller systemTypeMarshaller;

  TransformFromJavaConfigurationFormToUIForm(SystemTypeMarshaller systemTypeMarshaller) {
    this.systemTypeMarshaller = systemTypeMarshaller;
  }

  /**
   * Each of the three fields goes through convert, so a null types, state or key field is stored
   * as a Type.NULL value rather than left out.
   */
  public Value<Dictionary> convertConfigurationDescriptor(ConfigurationDescriptor descriptor) {
    DictionaryBuilder dict = DictionaryBuilder.builder();
    // A null descriptor yields a typed dictionary null, not the Type.NULL value that convert
    // returns for null.
    if (descriptor == null) return Type.DICTIONARY.nullValue();

    dict
      .add("types", convert(descriptor.getTypes()))
      .add("state", convert(descriptor.getState()))
      .add("connectedSystemTemplateKey", convert(descriptor.getConnectedSystemTemplateKey()));

    return dict.buildValue();
  }


  /**
   * The null check runs first, so a null value of any kind gets the typed null from
   * getNullValueForType before any kind-specific branch runs. The state itself must be non-null
   * because its type is read at once.
   */
  public Value<Dictionary> convertPropertyState(PropertyState state) {
    TypeReference stateTypeRef = state.getType();
    Object stateValue = state.getValue();

    Value<?> value;
    if (stateValue == null) {
      value = getNullValueForType(stateTypeRef);
    }
    else if (stateTypeRef.isLocalType()) {
      // A local-type value must be a Map, and its String keys become dictionary keys through
      // convertMap.
      if (!(stateValue instanceof Map)) {
        throw new IllegalArgumentException("Local type should be a Map");
      }
      value = convertMap((Map<String,Object>) stateValue);
    }
    // Array Type, so convert to List
    else if (stateTypeRef.isListType()) {
      // Each element must be a PropertyState. Its converted property-state dictionary is rewrapped
      // as a Variant, so a list of two states becomes a list-of-variant holding two dictionaries.
      List<?> list = (List<?>) stateValue;
      List<Variant> values = list.stream()
        .map(sv -> convertPropertyState((PropertyState) sv).getValue())
        .map(d -> (Dictionary)d)
        .map(d -> new Variant(Type.DICTIONARY.valueOf(d)))
        .collect(Collectors.toList());
      // An empty list gives an empty list-of-variant, not a null.
      value = Type.LIST_OF_VARIANT.valueOf(values.toArray(new Variant[0]));
    }
    else if (stateTypeRef.isSystemType()) {
      // The marshaller runs before the Talsatra type conversion, so toTalsatraType receives the
      // internal form of the value rather than the SDK form.
      stateValue = systemTypeMarshaller.internalize(stateTypeRef, stateValue);
      value = Convert.CstfSystemTypes.toTalsatraType(stateValue, stateTypeRef);
    }
    // Any other type
    else {
      // Other type kinds use the general runtime-class dispatch, which throws for classes it does
      // not know.
      value =  convert(stateValue);
    }

    return Utils.buildPropertyStateDictionary(stateTypeRef, value, state.getErrors());
  }

  /**
   * Checks run in a fixed order: null, Map, List, Object[], PropertyState, Choice,
   * LocalTypeDescriptor, TypeReference, String. Other objects, such as a bare Integer or Boolean,
   * reach the exception. Integer values are supported only inside convertChoice.
   */
  private Value convert(Object object) {
    if (object == null) return Type.NULL.valueOf(null);

    if (object instanceof Map)
      return convertMap((Map<String, Object>) object);
    if (object instanceof List) {
      return convertList((List<Object>) object);
    }
    // Only arrays of reference types match here. A primitive array such as int[] is not an
    // Object[] and falls through to the exception.
    if (object instanceof Object[]) {
      return convertList(Arrays.asList((Object[]) object));
    }
    if (object instanceof PropertyState) {
      return convertPropertyState((PropertyState) object);
    }
    if (object instanceof Choice) {
      return convertChoice((Choice) object);
    }
    if (object instanceof LocalTypeDescriptor) {
      return convertLocalTypeDescriptor((LocalTypeDescriptor) object);
    }
    // A type reference is sent to the UI as its string form, which then goes through the String
    // branch.
    if (object instanceof TypeReference) {
      return convertTypeRef((TypeReference) object);
    }
    if (object instanceof String) {
      return Convert.CstfSystemTypes.toTalsatraType(object, TypeReference.from(SystemType.STRING));
    }

    String msg = String.format("soft-typing conversion not implemented for type '%s'", object.getClass());
    throw new IllegalStateException(msg);
  }

  private Value convertTypeRef(TypeReference typeRef) {
    return convert(typeRef.toString());
  }

  /**
   * Elements are converted one by one and then wrapped as Variants, unless they already are
   * Variants. For example, ["a", null] becomes [Variant(string "a"), Variant(Type.NULL value)].
   */
  private Value convertList(List list) {
    List<Object> genericList = (List<Object>) list;

    List<Value> values = genericList.stream()
      .map(v -> convert(v))
      .map(v -> {
        // wrap each converted value in a Variant unless it already is one
        return v instanceof Variant? (Value<Variant>)v : new Variant(v);
      })
      .collect(Collectors.toList());

    Value listValue = Type.LIST_OF_VARIANT.valueOf(values.toArray(new Variant[0]));
    return listValue;
  }

  /**
   * Keys are cast to String, so a non-String key raises ClassCastException. An entry whose
   * unwrapped value is null is left out of the dictionary rather than stored as a null.
   */
  private Value convertMap(Map<String, Object> map) {
    DictionaryBuilder dict = DictionaryBuilder.builder();
    for (Object entryAsObj : map.entrySet()) {
      Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) entryAsObj;

      // unwrap Talsatra values before converting them
      Object value = unwrap(entry.getValue());

      if (value != null) {
        dict.add((String)entry.getKey(), convert(value));
      }

    }
    return dict.buildValue();
  }

  /**
   * Builds a dictionary holding the type name and a list of property dictionaries. Every property
   * gets the common fields, and subtype fields are then added by separate instanceof checks.
   * Because these checks are not else-if, a descriptor that is an instance of several subtypes
   * gets the fields of each.
   */
  private Value<Dictionary> convertLocalTypeDescriptor(LocalTypeDescriptor localTypeDescriptor) {
    DictionaryBuilder dict = DictionaryBuilder.builder();
    dict.add("name", Type.STRING.valueOf(localTypeDescriptor.getName()));
    List<PropertyDescriptor> propertyDescriptors = localTypeDescriptor.getProperties();

    List<Dictionary> propertyDictionaries = new ArrayList<>(propertyDescriptors.size());

    for(PropertyDescriptor p : propertyDescriptors) {
      // The type reference, refresh and display hint are dereferenced with toString and must be
      // non-null. Label, description, instruction text and placeholder may be null and become
      // Type.NULL values.
      DictionaryBuilder propertyBuilder = DictionaryBuilder.builder()
        .add("key", convert(p.getKey()))
        .add("label", convert(p.getLabel()))
        .add("description", convert(p.getDescription()))
        .add("instructionText", convert(p.getInstructionText()))
        .add("placeholder", convert(p.getPlaceholder()))
        .add("type", convert(p.getTypeRef().toString()))
        .add("refresh", convert(p.getRefresh().toString()))
        .add("isRequired", getBooleanValue(p.isRequired()))
        .add("isReadOnly", getBooleanValue(p.isReadOnly()))
        .add("isExpressionable", getBooleanValue(p.isExpressionable()))
        .add("displayHint", Type.STRING.valueOf(p.getDisplayHint().toString()))
        .add("isImportCustomizable", getBooleanValue(p.isImportCustomizable()))
        .add("isHidden", getBooleanValue(p.isHidden()));

      if(p instanceof TextPropertyDescriptor) {
        TextPropertyDescriptor tp = (TextPropertyDescriptor) p;
        List<Choice> choices = tp.getChoices();
        // When the choices are null the "choices" key is left out. An empty choice list is kept as
        // an empty list.
        if(choices != null) {
          propertyBuilder.add("choices", convertList(tp.getChoices()));
        }
        propertyBuilder.add("isMasked", getBooleanValue(tp.isMasked()));
        propertyBuilder.add("hasTransientChoices", getBooleanValue(tp.hasTransientChoices()));
      }

      if(p instanceof EncryptedTextPropertyDescriptor) {
        EncryptedTextPropertyDescriptor etp = (EncryptedTextPropertyDescriptor) p;
        propertyBuilder.add("isMasked", getBooleanValue(etp.isMasked()));
      }

      if(p instanceof ListTypePropertyDescriptor) {}
      if(p instanceof IntegerPropertyDescriptor) {}

      if(p instanceof BooleanPropertyDescriptor) {
        BooleanPropertyDescriptor bp = (BooleanPropertyDescriptor) p;
        // The display mode is stored by its toString name, and a null display mode would fail at
        // that call.
        propertyBuilder.add("displayMode", getStringValue(bp.getDisplayMode().toString()));
      }

      if(p instanceof TalsatraValuePropertyDescriptor) {
        TalsatraValuePropertyDescriptor avp = (TalsatraValuePropertyDescriptor) p;
        propertyBuilder.add("qualifiedTypeName", getStringValue(avp.getQualifiedTypeName()));
      }

      if(p instanceof ParagraphPropertyDescriptor) {
        ParagraphPropertyDescriptor ppd = (ParagraphPropertyDescriptor) p;
        propertyBuilder.add("paragraphHeight", getStringValue(ppd.getHeight().toString()));
      }

      propertyDictionaries.add(propertyBuilder.build());
    }
    // The properties are always written, so a type with no properties gets an empty list of
    // dictionaries.
    dict.add("properties", Type.LIST_OF_DICTIONARY.valueOf(propertyDictionaries.toArray(new Dictionary[]{})));

    return dict.buildValue();
  }

  /**
   * Only String and Integer choice values are supported, stored as STRING and INTEGER values. Any
   * other value type raises IllegalArgumentException. The name goes through convert, so a null
   * name becomes a Type.NULL value.
   */
  private Value<Dictionary> convertChoice(Choice choice) {
    Object choiceValue = choice.getValue();
    Value v;

    if (choiceValue instanceof String) {
      v = Type.STRING.valueOf((String)choiceValue);
    } else if (choiceValue instanceof Integer) {
      v = Type.INTEGER.valueOf((Integer)choiceValue);
    } else {
      throw new IllegalArgumentException("Unsupported choice value type: " + choiceValue.getClass().getName());
    }

    return DictionaryBuilder.builder()
      .add("name", convert(choice.getName()))
      .add("value", v)
      .buildValue();
  }

  /**
   * Booleans are carried as Type.BOOLEAN values built from the integer constants BOOLEAN_TRUE and
   * BOOLEAN_FALSE, which is why the result is Value<Integer>.
   */
  private static Value<Integer> getBooleanValue(boolean b) {
    return Type.BOOLEAN.valueOf(b ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  private static Value<String> getStringValue(String str) {
    return Type.STRING.valueOf(str);
  }

  /**
   * Unwraps recursively. A Value is unwrapped, and the result is unwrapped again. A Variant[] or
   * Value[] becomes an Object[] of unwrapped elements. Any other object, including null, is
   * returned unchanged.
   */
  private static Object unwrap(Object value) {
    if (value instanceof Value) {
      value = Utils.unwrapValue((Value) value);
      // handles unwrapping of inner array type Value
      return unwrap(value);
    }
    else if (value instanceof Variant[] || value instanceof Value[]) {
      value = Arrays.stream((Object[]) value).map(TransformFromJavaConfigurationFormToUIForm::unwrap).toArray();
    }
    return value;
  }

  /**
   * Picks the null that matches the reference kind: a dictionary for local types, list of variant
   * for list types, the mapped Talsatra type for system types, and a plain null otherwise.
   */
  private static Value getNullValueForType(TypeReference type) {
    if(type.isLocalType()) {
      return Type.DICTIONARY.nullValue();
    }
    else if(type.isListType()) {
      return Type.LIST_OF_VARIANT.nullValue();
    }
    else if(type.isSystemType()) {
      // A system type is mapped to its Talsatra type, and that type's own null is returned.
      return Convert.CstfSystemTypes.getTalsatraType(type.toSystemType()).nullValue();
    }
    else {
      return Type.NULL.nullValue();
    }
  }
}
