/*
 * Turns JSON text into a Value by running the JSON converter with the given context. Blank input
 * yields an empty Dictionary. Text that starts with '[' after optional whitespace is wrapped as
 * the "result" field of an object, converted, and then unwrapped through the STRING key "result".
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.parsers;

import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.json.JsonContext;
import com.torneno.type.json.JsonConverter;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts JSON text to Talsatra Values
 */
public class JsonToTalsatraValueConverter {
    private static final String WRAP_JSON_OBJECT_FORMAT = "{ \"result\" :%s }";
    /**
     * The anchor and find() together mean only leading whitespace may come before the bracket.
     */
    private static final Pattern JSON_ARRAY_PATTERN = Pattern.compile("^\\s*\\[");

    private final JsonContext jsonContext;

    public JsonToTalsatraValueConverter(JsonContext jsonContext) {
        this.jsonContext = jsonContext;
    }

    public Value fromJson(String jsonContent) {
        if (StringUtils.isBlank(jsonContent)) {
            return Dictionary.empty();
        }
        final TypedValue jsonTypedValue;
        if (isJsonArray(jsonContent)) {
            // For example, "[1,2]" becomes "{ \"result\" :[1,2] }", and the "result" entry is then
            // taken from the converted map.
            String wrappedJsonObject = String.format(WRAP_JSON_OBJECT_FORMAT, jsonContent);
            TypedValue convertedValue = JsonConverter.fromJson(wrappedJsonObject, jsonContext);
            @SuppressWarnings("unchecked")
            Map<TypedValue, TypedValue> resultMap = (Map<TypedValue, TypedValue>) convertedValue.getValue();
            jsonTypedValue = resultMap.get(new TypedValue(TalsatraTypeLong.STRING, "result"));
        } else {
            jsonTypedValue = JsonConverter.fromJson(jsonContent, jsonContext);
        }
        return API.typedValueToValue(jsonTypedValue);
    }

    private boolean isJsonArray(String jsonContent) {
        return JSON_ARRAY_PATTERN.matcher(jsonContent).find();
    }
}
