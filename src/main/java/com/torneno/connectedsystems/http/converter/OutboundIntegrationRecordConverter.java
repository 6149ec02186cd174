/*
 * Caches each record field's key as "fieldName" before the field is converted and clears it to
 * empty afterwards, so that value converters can name that field.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.portable.expconverters.AbstractRecordConverter;

public class OutboundIntegrationRecordConverter extends AbstractRecordConverter {

    @Override
    protected void preProcess(String key, TalsatraScriptContext context) {
        context.cacheObject("fieldName", key);
    }

    @Override
    protected void postProcess(String key, TalsatraScriptContext context) {
        context.cacheObject("fieldName", "");
    }
}
