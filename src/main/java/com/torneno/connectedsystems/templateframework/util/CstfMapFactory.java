/*
 * Produces empty map values and map builders, asking the supplied switch on every call whether to
 * use Dictionary or ImmutableDictionary, so a switch whose answer changes can change the kind from
 * one call to the next. The static dictionaryOf needs no switch and always yields a Dictionary.
 */
package com.torneno.connectedsystems.templateframework.util;

import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.util.FluentFieldAddressable;
import com.torneno.core.util.FluentImmutableDictionary;

import java.util.Map;
import java.util.function.Supplier;

public class CstfMapFactory {
    /**
     * Called on every empty and builder call and never cached, so it must be cheap and must not
     * return null, which would fail on unboxing.
     */
    private final Supplier<Boolean> dictionarySwitch;
    public CstfMapFactory(Supplier<Boolean> dictionarySwitch) {
        this.dictionarySwitch = dictionarySwitch;
    }

    public Value<? extends AbstractTalsatraMap<? extends Value>> empty() {
        if (shouldUseDictionaryInsteadOfMap()) {
            return Dictionary.empty();
        } else {
            return ImmutableDictionary.emptyValue();
        }
    }

    public FluentFieldAddressable builder() {
        if (shouldUseDictionaryInsteadOfMap()) {
            return FluentDictionary.create();
        } else {
            return FluentImmutableDictionary.create();
        }
    }

    public static Dictionary dictionaryOf(Map<String, Value> map) {
        int size = map.size();
        String[] keys = new String[size];
        Value[] values = new Value[size];
        int i = 0;
        // Keys and values share an index in the map's iteration order, e.g. iterating {a=1, b=2}
        // as a then b gives keys [a, b] and values [1, 2].
        for (Map.Entry<String, Value> entry : map.entrySet()) {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }

        return new Dictionary(keys, values);
    }

    private boolean shouldUseDictionaryInsteadOfMap() {
        return dictionarySwitch.get();
    }
}
