/*
 * Turns a name/value record into expression text. Inside the headers dictionary it writes an HTTP
 * header call, inside the parameters dictionary an HTTP query parameter call, and elsewhere a
 * NameValue type constructor. The header and parameter counters are instance state that grows
 * across calls. They reset only when a record is converted outside both dictionaries, so numbering
 * depends on using one instance in call order.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.ConvertToTalsatraExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class OutboundIntegrationNameValueConverter extends ExpressionWriter {

    /**
     * The counters start at 1 and are written as quoted strings. For example, the third header
     * gets index:"3".
     */
    private int headerIndex = 1;
    private int paramIndex = 1;

    @Override
    public String convert(
            Type type,
            Object value,
            Value expressionValue,
            int simplifyMask,
            Map<Type, String> typeToWrapperRuleMap,
            Map<Type, ExpressionWriter> customConverters,
            TalsatraScriptContext context,
            Type forcedCastType) {

        // A null record always yields a null query parameter call, even inside headers, and leaves
        // both counters unchanged.
        if (value == null || type.isNull(value)) {
            return "fn!integrationdesigner_httpQueryParameter(null)";
        }
        com.torneno.core.data.Record record = (com.torneno.core.data.Record) value;

        String name = ConvertToTalsatraExpression.ofWithTypeToWrapperRuleMapping(
                record.getValue("name"),
                simplifyMask,
                typeToWrapperRuleMap,
                customConverters,
                null,
                context
        );
        final boolean inHeadersDict = ValueConverterUtils.doesContextContain("headers", context);
        final boolean inQueryParamDict = ValueConverterUtils.doesContextContain("parameters", context);

        // The converted name is cached before the value is converted, so that a value converter
        // reading "fieldName" can tag errors with this header or parameter name.
        if (inHeadersDict || inQueryParamDict) {
            context.cacheObject("fieldName", name);
        }
        String val = ConvertToTalsatraExpression.ofWithTypeToWrapperRuleMapping(
                record.getValue("value"),
                simplifyMask,
                typeToWrapperRuleMap,
                customConverters,
                null,
                context
        );
        if (inHeadersDict) {
            String binding = "a!integrationdesigner_httpHeader(" + "name: " + name + ","
                    + "value: " + val + ","
                    + "index:\"" + headerIndex + "\")";
            headerIndex++;
            return binding;
        } else if (inQueryParamDict) {
            String binding = "a!integrationdesigner_httpQueryParameter(" + "name: " + name + ","
                    + "value: " + val + ","
                    + "index:\"" + paramIndex + "\")";
            paramIndex++;
            return binding;
        }
        // Reached only outside both dictionaries, which restarts numbering for the next headers or
        // parameters list.
        paramIndex = 1;
        headerIndex = 1;
        return "\'type!{http://www.talsatra.com/ae/types/2009}NameValue\'(" + "\'name\': " + name + ","
                + "\'value\': "+ val + ")";
    }
}
