package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Converts a UI-form configuration descriptor to the stored form. In the stored form, local type
 * objects keep only the properties their type descriptor declares, and each is tagged with "#t".
 */
public final class TransformFromUIFormToStoredForm {

  private final ConnectedSystemFeatureToggles featureToggles;

  TransformFromUIFormToStoredForm(ConnectedSystemFeatureToggles featureToggles) {
    this.featureToggles = featureToggles;
  }

  /**
   * Performs the transformation from the configuration descriptor in UI form (Talsatra Type) to
   * the configuration descriptor in the stored form (Cstf Type).
   *
   * @param configurationDescriptorInUIForm The equivalent configuration descriptor in UI form (configuration descriptor in Talsatra Type).
   * @return the configuration descriptor in the stored form.
   */
  public Value<Dictionary> convertConfigurationDescriptor(Value configurationDescriptorInUIForm) {
    if (featureToggles.isSkipStoredFormTransformationEnabled()) {
      // Stored form transformation is skipped, so the input is returned as is.
      return configurationDescriptorInUIForm;
    } else {
      // UI FORM -> STORED FORM transformation.
      AbstractTalsatraMap configDescriptorinUIFormMap = (AbstractTalsatraMap) Utils.unwrapValue(configurationDescriptorInUIForm);
      // A null, Talsatra-null or empty descriptor is returned unchanged without validation. Anything
      // else must pass validateFormat before state and types are read.
      if (configDescriptorinUIFormMap == null || configDescriptorinUIFormMap.isNull() || configDescriptorinUIFormMap.isEmpty()) {
        return configurationDescriptorInUIForm;
      }

      UIForm.validateFormat(configDescriptorinUIFormMap);

      // The root property state is read from state, then root.
      PropertyPath statePath = new PropertyPath("state", "root");
      Value<? extends AbstractTalsatraMap> stateInUIFormMap = (Value<? extends AbstractTalsatraMap>) CstfObjectUtils.getAtPath(configDescriptorinUIFormMap, statePath);
      Value<? extends AbstractTalsatraMap> typesMap = Utils.getTypeAsValue(configDescriptorinUIFormMap);

      AbstractTalsatraMap rootPropertyDescriptorDictionary = (AbstractTalsatraMap)Utils.unwrapValue(stateInUIFormMap);
      AbstractTalsatraMap typesDictionary = (AbstractTalsatraMap)Utils.unwrapValue(typesMap);

      Value<Dictionary> stateInStoredForm = convert(rootPropertyDescriptorDictionary, typesDictionary);

      FluentDictionary configDescriptorInStoredFormBuilder = toFluentDictionary(configDescriptorinUIFormMap);
      // put replaces the UI-form state. Every other top-level entry is carried over as the same
      // Value.
      configDescriptorInStoredFormBuilder.put("state", stateInStoredForm);

      return configDescriptorInStoredFormBuilder.toValue();
    }
  }

  /**
   * Method that converts a property state from UI format to the STORED format.
   *
   * @param propertyStateDictionary A property state from the state map in UI form
   * @param typesDictionary The CstfType map (&lt;CstfTypeName, TypeDescriptor&gt;)
   * @return The equivalent PropertyState in STORED format.
   */
  private static Value<Dictionary> convert (AbstractTalsatraMap<? extends Value> propertyStateDictionary, AbstractTalsatraMap<? extends Value> typesDictionary) {
    // Reads the value at "#v" and the type reference, removing the Variant wrapper before
    // dispatching. Local types are pruned, list types become a "#t"/"#v" wrapper, system types are
    // converted, and anything else throws.
    Object cstfValue = propertyStateDictionary.getAtKey("#v");
    TypeReference typeRef = Utils.getCstfObjectType(propertyStateDictionary);
    if (cstfValue instanceof Value) {
      cstfValue = Utils.devariant((Value<?>)cstfValue);
    }

    // local type object
    if (typeRef.isLocalType()) {
      return convertLocalTypeObjectToStoredForm((AbstractTalsatraMap<? extends Value>)cstfValue, typeRef, typesDictionary);
    }
    // Collection of local type
    else if (typeRef.isListType()) {
      return convert(cstfValue, typeRef, typesDictionary);
    }
    //  System type
    else if (typeRef.isSystemType()) {
      return Convert.CstfSystemTypes.toTalsatraType(cstfValue, typeRef);
    }
    else {
      throw new IllegalArgumentException(String.format("Stored Form conversion not implemented for type '%s'.", typeRef));
    }
  }

  /**
   * For example, a list of three local type objects gives {"#t": type string, "#v": list of three
   * variants}, each holding one pruned dictionary. A null value gives an empty list.
   */
  private static Value<Dictionary> convert (Object cstfValue, TypeReference typeRef, AbstractTalsatraMap types) {
    Function<AbstractTalsatraMap, Value> conversionFunction = m -> convert(m, types);

    // Step 1:  Converts this object:
    //    [   {...LocalTypeObj...},
    //        {...LocalTypeObj...},
    //        {...LocalTypeObj...}
    //    ]
    // Into an array of Variants, each wrapping the stored form of one element
    Variant[] variantArray = toMapStream(cstfValue)
      .map(conversionFunction)  // Should result in: [Dictionary(...), Dictionary(...), Dictionary(...)]
      .map(Variant::new)
      .toArray(Variant[]::new); // Extract to an array structure

    Value listValue = Type.LIST_OF_VARIANT.valueOf(variantArray);

    // Now return the following structure (property state structure in Talsatra map form):
    //      PropertyState {
    //        "#t": "CstfTypeReference"
    //        "#v": $list_of_variant
    //      }
    DictionaryBuilder dictionaryWrapper = DictionaryBuilder.builder();
    dictionaryWrapper.put("#t", Type.STRING.valueOf(typeRef.toString()));
    dictionaryWrapper.put("#v", listValue);
    return dictionaryWrapper.buildValue();
  }


  /**
   * Null becomes an empty stream. Lists and arrays are streamed, and any other value throws
   * IllegalArgumentException naming its class.
   */
  private static Stream<Object> toObjectStream(Object cstfvalue) {
    if (cstfvalue == null) {
      return Stream.empty();
    }
    else if (cstfvalue instanceof List) {
      return ((List)cstfvalue).stream();
    }
    else if (cstfvalue.getClass().isArray()) {
      Object[] array = (Object[])cstfvalue;
      return Arrays.stream(array);
    }

    throw new IllegalArgumentException("Cannot coerce object to Stream<Object>: " + cstfvalue.getClass());
  }


  private static Stream<AbstractTalsatraMap> toMapStream(Object cstfValue) {
    return toObjectStream(cstfValue).map(obj -> {
      // Any element that is not a map must be a Value wrapping one, or the cast fails.
      if (!(obj instanceof AbstractTalsatraMap)) {
        // elements may be Value<AbstractTalsatraMap>,
        // so unwrap the value to get the AbstractTalsatraMap
        return (AbstractTalsatraMap)Utils.unwrapValue((Value<? extends AbstractTalsatraMap>)obj);
      }
      return (AbstractTalsatraMap)obj;
    });
  }


  /***
   * Shallow copy of the entries in the given map.
   */
  private static FluentDictionary toFluentDictionary(AbstractTalsatraMap<? extends Value> cstfValue) {
    FluentDictionary fluentDict = FluentDictionary.create();
    AbstractTalsatraMap<? extends Value> dataMap = (AbstractTalsatraMap<? extends Value>) cstfValue;
    for (String key : dataMap.getFieldKeys()) {
      Value propertyValueInStoredForm = dataMap.get(key);
      fluentDict.put(key, propertyValueInStoredForm);
    }

    return fluentDict;
  }

  private static Value<Dictionary> convertLocalTypeObjectToStoredForm(AbstractTalsatraMap<? extends Value> dataMap, TypeReference typeRef, AbstractTalsatraMap types) {
    // Find the appropriate type descriptor
    String typeName = typeRef.getUnqualifiedTypeName();
    // Types are keyed by unqualified name, but "#t" below keeps the full reference string.
    AbstractTalsatraMap typeDefinition = (AbstractTalsatraMap) types.getAtKey(typeName);
    Collection<AbstractTalsatraMap> typeDescriptorProperties = getProperties(typeDefinition);

    // Keep only the entries of the properties declared by the type descriptor
    FluentDictionary fluentDict = pruneState(types, dataMap, typeDescriptorProperties);
    fluentDict.put("#t", Type.STRING.valueOf(typeRef.toString()));
    return fluentDict.toValue();
  }

  /**
   * Only keys declared by the type descriptor survive. State entries without a declared property
   * are dropped. Declared properties missing from the state are left out rather than written as
   * null. A null data map gives an empty dictionary.
   */
  private static FluentDictionary pruneState(AbstractTalsatraMap types, AbstractTalsatraMap<? extends Value> dataMap, Collection<AbstractTalsatraMap> typeDescriptorProperties) {
    FluentDictionary fluentDict = FluentDictionary.create();
    if (dataMap == null) {
      return fluentDict;
    }

    for(AbstractTalsatraMap properties : typeDescriptorProperties) {
      String key = (String)properties.getAtKey("key");
      AbstractTalsatraMap<? extends Value> propertyStateDictionary =  (AbstractTalsatraMap<? extends Value>)dataMap.getAtKey(key);
      if (propertyStateDictionary == null) {
        continue;
      }

      // Each kept property is converted recursively, so nested local types are pruned in the same
      // way.
      Value propertyValueInStoredForm = convert(propertyStateDictionary, types);
      fluentDict.put(key, propertyValueInStoredForm);
    }

    return fluentDict;
  }

  private static Collection<AbstractTalsatraMap> getProperties(AbstractTalsatraMap typeDefinition) {
    // The properties field may be absent, a single map (one property), an array of Variants, or
    // otherwise an array of maps. All four become a collection of maps.
    Object properties = typeDefinition.getAtKey("properties");
    if (properties == null) {
      return Collections.emptyList();
    }
    else if (properties instanceof AbstractTalsatraMap) {
      // single pdt
      return Collections.singleton((AbstractTalsatraMap)properties);

    }
    else if (properties instanceof Variant[]) {
      // multiple pdts
      Variant[] variants = (Variant[])properties;
      Stream<AbstractTalsatraMap> maps = Arrays.stream(variants).map(Utils::unwrapValue);
      return maps.collect(Collectors.toList());
    }
    return Arrays.asList((AbstractTalsatraMap[])properties);
  }
}
