/*
 * Turns a PropertyDescriptor into the ordered map Jackson writes: it reads the descriptor's
 * private data field through reflection, drops a choices entry that is null, and copies the rest
 * into a new LinkedHashMap so later edits to the output do not reach the descriptor.
 */
package com.torneno.connectedsystems.templateframework.transformations.serialization.jackson;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyDescriptorToMapConverter extends StdConverter<PropertyDescriptor, Map<String, Object>> {

    @Override
    public Map<String, Object> convert(PropertyDescriptor value) {
        Map<String, Object> map = getPropertyDescriptorData(value);
        // A null choices entry is left out of the output; the removal acts on the map read from
        // the descriptor itself.
        if (map.containsKey("choices") && map.get("choices") == null) {
            map.remove("choices");
        }
        return new LinkedHashMap<>(map);
    }

    private Map<String, Object> getPropertyDescriptorData(PropertyDescriptor value) {
        try {
            // Reflection on the data field declared by PropertyDescriptor; a missing or
            // inaccessible field is rethrown unchecked.
            Field dataField = PropertyDescriptor.class.getDeclaredField("data");
            dataField.setAccessible(true);
            Map<String, Object> map = (Map<String, Object>) dataField.get(value);
            return map;
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
