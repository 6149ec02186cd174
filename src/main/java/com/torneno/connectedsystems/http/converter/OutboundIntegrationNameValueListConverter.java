/*
 * Converts a list through ListConverter as an HttpKeyValuePair?list. When the result ends with a
 * closing brace, it wraps the result in a cast to that list type. Any other result is returned
 * unchanged.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.expconverters.ListConverter;

import java.util.Map;

import javax.xml.namespace.QName;

public class OutboundIntegrationNameValueListConverter extends ListConverter {

    @Override
    public String convert(Type type, Object value, Value expressionValue, int simplifyMask,
            Map<Type, String> typeToWrapperRuleMap,
            Map<Type, ExpressionWriter> customConverters,
            TalsatraScriptContext context, Type forcedCastType) {


        // The list type is resolved by its qualified name on each call, whatever the incoming
        // type.
        Type<?> listTypeToUse = Type.getType(new QName("http://www.talsatra.com/ae/types/2009", "HttpKeyValuePair?list"));

        String val = super.convert(listTypeToUse, expressionValue, simplifyMask, typeToWrapperRuleMap, customConverters, null, context, null);
        // A result ending in "}" is taken as a braced list literal, which gets the cast so that
        // its elements are typed as key/value pairs.
        if (val.endsWith("}")) {
            return displayCastExpression(listTypeToUse, val, simplifyMask, null);
        }
        return val;
    }
}
