/*
 * Static helpers that wrap strings, string lists and string-keyed value maps as portable Values
 * for the mappers' results.
 */
package com.torneno.connectedsystems.http.openapi.mapper;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.Map;

public final class OpenApiValueUtils {

    private OpenApiValueUtils() {} // prevent instantiation

    public static Value<String[]> toValueList(List<String> headersList) {
        // The list is copied into a String array in list order before wrapping.
        return Type.LIST_OF_STRING.valueOf(headersList.toArray(new String[0]));
    }

    public static Value<ImmutableDictionary> toValue(Map<String, Value> flattenedPathMap) {
        // The map is wrapped through ImmutableDictionary.of.
        return Type.MAP.valueOf(ImmutableDictionary.of(flattenedPathMap)); 
    }

    public static Value<String> toValue(String string) {
        return Type.STRING.valueOf(string);
    }
}
