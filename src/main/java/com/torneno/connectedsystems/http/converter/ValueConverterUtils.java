package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.TalsatraScriptContext;

import java.util.Optional;

public final class ValueConverterUtils {

    private ValueConverterUtils() {}

    /**
     * Reads a Boolean flag from the context cache. A missing key counts as false.
     */
    public static boolean doesContextContain(String key, TalsatraScriptContext context) {
        return (Boolean) Optional.ofNullable(context.getCachedObject(key)).orElse(false);
    }
}
