/*
 * Rebuilds a PropertyDescriptor from the plain map Jackson reads, reversing
 * PropertyDescriptorToMapConverter. convert picks a builder from the map's type string and reads
 * the builder's private data map by reflection. It merges the builder's existing entries under the
 * incoming ones and turns choices into Choice objects. The merged map is then written back into
 * the builder before build is called.
 */
package com.torneno.connectedsystems.templateframework.transformations.serialization.jackson;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DoublePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.connectedsystems.templateframework.types.TypeRegistryImpl;
import com.torneno.connectedsystems.templateframework.types.TypeSupport;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MapToPropertyDescriptorConverter extends StdConverter<Map<String, Object>, PropertyDescriptor> {

    /**
     * Shared by all conversions and consulted only for system types the switch below does not
     * handle itself.
     */
    private static final TypeRegistry typeRegistry = new TypeRegistryImpl();

    @Override
    public PropertyDescriptor convert(Map<String, Object> propertyData) {
        // The type entry must be a String, or this cast throws ClassCastException.
        String typeName = (String) propertyData.get("type");
        PropertyDescriptorBuilder<?> propertyDescriptorBuilder = builderFromTypeName(typeName);
        // Edits go to a copy, so the map Jackson passed in is left unchanged.
        Map<String, Object> propertyDataCopy = new LinkedHashMap<>(propertyData);
        Map<String, Object> builderData = getPropertyDescriptorBuilderData(propertyDescriptorBuilder);
        for (Map.Entry<String, Object> entry : builderData.entrySet()) {
           // putIfAbsent keeps every incoming value and only fills keys the JSON lacks; if the
           // JSON has label and the builder already holds label and required, the JSON label wins
           // and required is kept.
           propertyDataCopy.putIfAbsent(entry.getKey(), entry.getValue());
        }
        List<Map> choicesMap = (List<Map>) propertyDataCopy.get("choices");
        // The choices key is always set, even when the JSON had none, to whatever
        // Choice.listOfChoices returns for the raw list or for null.
        propertyDataCopy.put("choices", Choice.listOfChoices(choicesMap));
        // builderData is the builder's live field, so clearing and refilling it in place is what
        // makes build() see the merged data.
        builderData.clear();
        builderData.putAll(propertyDataCopy);
        return propertyDescriptorBuilder.build();
    }

    /**
     * Maps a type string to the builder for its descriptor class, checking local and then list
     * references before system types; string, integer, boolean and double are handled directly and
     * other system types through the TypeRegistry.
     */
    private static PropertyDescriptorBuilder<?> builderFromTypeName(String typeName) {
        TypeReference typeRef = TypeReference.parse(typeName);
        PropertyDescriptorBuilder<?> builder = null;
        if (typeRef.isLocalType()) {
            builder = LocalTypePropertyDescriptor.builder();
        } else if (typeRef.isListType()) {
            builder = ListTypePropertyDescriptor.builder();
        } else if (typeRef.isSystemType()) {
            // valueOf takes the raw type name, so it must match a SystemType constant name exactly
            // or IllegalArgumentException is thrown.
            SystemType sysType = SystemType.valueOf(typeName);
            switch (sysType) {
                case STRING:
                    builder = TextPropertyDescriptor.builder();
                    break;
                case INTEGER:
                    builder = IntegerPropertyDescriptor.builder();
                    break;
                case BOOLEAN:
                    builder = BooleanPropertyDescriptor.builder();
                    break;
                case DOUBLE:
                    builder = DoublePropertyDescriptor.builder();
                    break;
                default:
                    // TypeSupport value objects.
                    Optional<TypeSupport> optionalTypeSupport = typeRegistry.getTypeSupport(sysType);
                    builder = optionalTypeSupport.map(TypeSupport::getPropertyDescriptorBuilder).orElse(null);
                    break;
            }
        }
        // Reached for any unsupported type, including a reference that is neither local, list nor
        // system type.
        if (builder == null) {
            throw new UnsupportedOperationException("deserialization not implemented for " + typeName);
        }
        return builder;
    }

    /**
     * Returns the builder's live data map, not a copy, so writes to it change the builder; a
     * missing or inaccessible field is rethrown as RuntimeException.
     */
    private static Map<String, Object> getPropertyDescriptorBuilderData(PropertyDescriptorBuilder value) {
        try {
            Field dataField = PropertyDescriptorBuilder.class.getDeclaredField("data");
            dataField.setAccessible(true);
            Map<String, Object> map = (Map<String, Object>) dataField.get(value);
            return map;
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
