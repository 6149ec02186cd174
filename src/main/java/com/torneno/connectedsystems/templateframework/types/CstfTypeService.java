/*
 * Contract for type-dependent behaviour of template properties: the localized display name of a
 * property's type, the diff configuration for comparing its values, and a sample default
 * expression for a system type.
 */
package com.torneno.connectedsystems.templateframework.types;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.DiffConfigurationMapperContext;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.TypeSpecificDiffConfiguration;

import java.util.Locale;

public interface CstfTypeService {

    String getLocalizedTypeName(PropertyDescriptor propertyDescriptor, Locale locale);

    TypeSpecificDiffConfiguration getDiffConfiguration(SystemType systemType, PropertyDescriptor propertyDescriptor, DiffConfigurationMapperContext diffConfigurationMapperContext);

    /**
     * Returns expression source text, for example "100" for INTEGER in the implementation.
     */
    String generateDefaultExpression(SystemType systemType);

}
