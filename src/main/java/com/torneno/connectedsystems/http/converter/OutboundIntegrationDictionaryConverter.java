package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.expconverters.DictionaryConverter;

/**
 * Marks the script context while the keys of a dictionary are converted. Value converters can then
 * tell header and query parameter values apart and wrap them with the field name.
 */
public class OutboundIntegrationDictionaryConverter extends DictionaryConverter {

    @Override
    protected void preProcess(String key, TalsatraScriptContext context) {
        // track whether we are inside the headers or parameters dictionary, so that nested
        // values can later be written as header or query parameter expressions.
        if ("parameters".equalsIgnoreCase(key)) {
            context.cacheObject("parameters", true);
        } else if ("headers".equalsIgnoreCase(key)) {
            context.cacheObject("headers", true);
        }
        // we set the field name in the context here, so that value expressions for it
        // can later be wrapped with field-specific error information
        context.cacheObject("fieldName", key);
    }

    @Override
    protected void postProcess(String key, TalsatraScriptContext context) {
        // Each flag is a plain boolean, not a depth count, so leaving any "headers" or
        // "parameters" key sets it back to false.
        if ("parameters".equalsIgnoreCase(key)) {
            context.cacheObject("parameters", false);
        } else if ("headers".equalsIgnoreCase(key)) {
            context.cacheObject("headers", false);
        }
        // The field name is reset to "" rather than removed. IntegrationExpressionValueConverter
        // treats an empty name as no field.
        context.cacheObject("fieldName", "");
    }
}
