package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Servant which extracts configuration descriptor, types map, and type PropertyDescriptors
 */
public class DiffConfigurationDescriptorServant {
  private final Convert convert;

  public DiffConfigurationDescriptorServant(Convert convert) {
    this.convert = convert;
  }

  /**
   * Never returns null. A null descriptor, or a descriptor with null types, yields an empty
   * insertion-ordered map.
   */
  public Map<String, LocalTypeDescriptor> getTypesMap(Value uiForm) {
    ConfigurationDescriptor configurationDescriptor = convert.fromUIForm().toJavaConfigurationForm().convertConfigurationDescriptor(uiForm);
    return configurationDescriptor != null && configurationDescriptor.getTypes() != null ? configurationDescriptor.getTypes() : new LinkedHashMap<>();
  }

  /**
   * Uses the right side types dictionary for lookup, if descriptor could not be found there
   * takes the one from the types dictionary that belongs to left side.
   * @param localTypePropertyDescriptorKey
   * @return optional LocalTypePropertyDescriptor that was found from types dictionary.
   */
  public Optional<LocalTypePropertyDescriptor> getLocalTypePropertyDescriptor(String localTypePropertyDescriptorKey, DiffConfigurationMapperContext mapperContext) {
    //If local type used in left type has local type defined in right it's important to use right dictionary and PropertyDescriptor,
    //otherwise use left.

    Optional<LocalTypePropertyDescriptor> rightPropertyDescriptor = getLocalTypePropertyDescriptorFromTypesMap(mapperContext.getRightTypes(),
        localTypePropertyDescriptorKey);

    // When both sides define the key, the right side wins, and the left types are not searched.
    if (rightPropertyDescriptor.isPresent()) {
      return rightPropertyDescriptor;
    }

    return getLocalTypePropertyDescriptorFromTypesMap(mapperContext.getLeftTypes(),
        localTypePropertyDescriptorKey);
  }

  /**
   * Returns rightType descriptor by default, unless it can't be found in that case descriptor is taken from leftType.
   * @param propertyKey
   * @return PropertyDescriptor
   */
  public PropertyDescriptor getSystemTypePropertyDescriptor(LocalTypeDescriptor leftType, LocalTypeDescriptor rightType, String propertyKey) {
    PropertyDescriptor systemTypePropertyDescriptor;
    // leftType and rightType must be non-null. A key missing on both sides throws
    // IllegalStateException instead of returning null.
    if (rightType.getProperty(propertyKey).isPresent()) {
      systemTypePropertyDescriptor = rightType.getProperty(propertyKey).get();
    } else if (leftType.getProperty(propertyKey).isPresent()) {
      systemTypePropertyDescriptor = leftType.getProperty(propertyKey).get();
    } else {
      throw new IllegalStateException("Invalid Configuration Descriptor. Property Descriptor with key " + propertyKey + " not found");
    }
    return systemTypePropertyDescriptor;
  }

  /**
   * Returns the first type, in the map's iteration order, that has a local-typed property with
   * this key. A system-typed property with the same key is skipped and the search goes on.
   */
  private Optional<LocalTypePropertyDescriptor> getLocalTypePropertyDescriptorFromTypesMap(Map<String, LocalTypeDescriptor> typesMap, String localTypePropertyDescriptorKey) {
    for (Map.Entry<String, LocalTypeDescriptor> entry : typesMap.entrySet()) {
      LocalTypeDescriptor currentLocalTypeDescriptor = entry.getValue();
      Optional<PropertyDescriptor> property = currentLocalTypeDescriptor.getProperty(localTypePropertyDescriptorKey);
      if (property.isPresent() && property.get().getTypeRef().isLocalType()) {
        // This cast relies on every local-typed property being a LocalTypePropertyDescriptor.
        LocalTypePropertyDescriptor localTypePropertyDescriptor = (LocalTypePropertyDescriptor) property.get();
        return Optional.of(localTypePropertyDescriptor);
      }
    }

    return Optional.empty();
  }
}
