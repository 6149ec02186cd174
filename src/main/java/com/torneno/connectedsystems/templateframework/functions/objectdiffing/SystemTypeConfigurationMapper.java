/*
 * Builds the diff configuration map for one system-typed property. The map holds a label, the
 * context's current field path, the empty-message function, and then the type-specific settings
 * from CstfTypeService for the property's system type. The type comes from the context's property
 * state and the path is whatever the caller set on the context, so both must be set before map is
 * called.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.types.CstfTypeService;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;

import java.util.HashMap;
import java.util.Map;

public class SystemTypeConfigurationMapper {

  private final CstfTypeService cstfTypeService;

  public SystemTypeConfigurationMapper(CstfTypeService cstfTypeService) {
    this.cstfTypeService = cstfTypeService;
  }

  public Map<String, Value> map(
      PropertyDescriptor propertyDescriptor, DiffConfigurationMapperContext mapperContext) {
    Map<String, Value> configurationMap = new HashMap<String, Value>();
    SystemType systemType = mapperContext.getPropertyState().getType().toSystemType();

    addLabelToConfigurationMap(configurationMap, propertyDescriptor);
    addFieldPathKeyToConfigurationMap(configurationMap, mapperContext);
    configurationMap.put("emptyMessageFn", DODFrameworkConstants.DOD_CSP_EMPTY_MESSAGE_FN);

    TypeSpecificDiffConfiguration diffConfiguration =
        cstfTypeService.getDiffConfiguration(systemType, propertyDescriptor, mapperContext);
    // Added last, so a type-specific entry replaces any of the three keys above that has the same
    // name.
    configurationMap.putAll(diffConfiguration.toMap());
    return configurationMap;
  }

  private void addLabelToConfigurationMap(
      Map<String, Value> configurationMap, PropertyDescriptor propertyDescriptor) {
    String propertyLabel = propertyDescriptor.getLabel();
    // A null or empty label becomes a single space.
    String diffLabel = Strings.isNullOrEmpty(propertyLabel) ? " " : propertyLabel;
    configurationMap.put("labelLiteral", Type.STRING.valueOf(diffLabel));
  }

  private void addFieldPathKeyToConfigurationMap(
      Map<String, Value> configurationMap, DiffConfigurationMapperContext mapperContext) {
    // Copies the context's field path into a string array for LIST_OF_STRING.
    configurationMap.put(
        "field",
        Type.LIST_OF_STRING.valueOf(mapperContext.getFieldPath().toArray(new String[0])));
  }
}
