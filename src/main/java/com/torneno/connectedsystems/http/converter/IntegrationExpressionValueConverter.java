/*
 * Wraps each converted value expression in a call to the error-field override function, so that
 * errors raised while it is evaluated can name the field it came from. The "headers", "parameters"
 * and "fieldName" entries it reads from the script context cache are set by the dictionary, record
 * and name-value converters as they walk the structure. Inside headers or query parameters, the
 * call carries a fixed message key and the field name. Elsewhere, it carries a message key looked
 * up from the field name.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.connectedsystems.http.functions.IntegrationErrorFieldOverrideExceptionFunction;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.expconverters.ExpressionConverter;
import com.torneno.core.expr.portable.string.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class IntegrationExpressionValueConverter extends ExpressionConverter {

    /**
     * Message keys for plain fields, looked up by the unquoted field name. In this case the field
     * name itself is not written into the call.
     */
    private static final ImmutableMap<String, String> READABLE_FIELD_NAMES = ImmutableMap
            .<String, String>builder()
            .put("url", "smartTestPane.errorInfo.inFieldUrl")
            .put("username", "smartTestPane.errorInfo.inFieldUsername")
            .put("password", "smartTestPane.errorInfo.inFieldPassword")
            .put("body", "smartTestPane.errorInfo.inFieldBody")
            .put("name", "smartTestPane.errorInfo.inFieldName")
            .put("value", "smartTestPane.errorInfo.inFieldSaveDocs")
            .build();

    @Override
    public String convert(
            Type type,
            Object value,
            Value expressionValue,
            int simplifyMask,
            Map<Type, String> typeToWrapperRuleMap,
            Map<Type, ExpressionWriter> customConverters,
            TalsatraScriptContext context,
            Type forcedCastType
    ) {
        // The flags are read before the inner conversion, which may run nested converters that
        // change the shared context entries.
        boolean inHeadersDict = ValueConverterUtils.doesContextContain("headers", context);
        boolean inQueryParamsDict = ValueConverterUtils.doesContextContain("parameters", context);
        String innerExpression = super.convert(
                type,
                value,
                expressionValue,
                simplifyMask,
                typeToWrapperRuleMap,
                customConverters,
                context,
                null
        );
        String fieldName = (String) context.getCachedObject("fieldName");
        // An empty name means no keyed field is being converted, so the value is returned without
        // a wrapper.
        if (Strings.isNullOrEmpty(fieldName)) {
            return innerExpression;
        }
        // Strips double quotes, such as those around a string literal cached as a header name. For
        // example, header "Accept" with value x becomes the function id followed by (x,
        // "smartTestPane.errorInfo.inHeaderMessage", "Accept").
        fieldName = fieldName.replaceAll("\"", "");
        if (inHeadersDict) {
            return IntegrationErrorFieldOverrideExceptionFunction.FN_ID + "(" + innerExpression + ", \"smartTestPane.errorInfo.inHeaderMessage\", \"" + fieldName + "\")";
        } else if (inQueryParamsDict) {
            return IntegrationErrorFieldOverrideExceptionFunction.FN_ID + "(" + innerExpression + ", \"smartTestPane.errorInfo.inQueryParamMessage\", \"" + fieldName + "\")";
        }

        fieldName = READABLE_FIELD_NAMES.get(fieldName);

        return IntegrationErrorFieldOverrideExceptionFunction.FN_ID + "(" + innerExpression + ", \"" + fieldName + "\")";
    }
}
