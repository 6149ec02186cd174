/*
 * Holds the per-type settings for object diffing: a required handler function and an optional
 * value conversion function, both as Value<Id>. Instances come only from the Builder, whose
 * build() rejects a missing handler, and toMap() exports just the fields that were set.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

public final class TypeSpecificDiffConfiguration {

    private final Value<Id> valueConversionFn;
    private final Value<Id> handlerFn;

    /**
     * Copies the builder's fields, so changing the builder after build() does not affect this
     * instance.
     */
    private TypeSpecificDiffConfiguration(Builder builder) {
        this.valueConversionFn = builder.valueConversionFn;
        this.handlerFn = builder.handlerFn;
    }

    public Value<Id> getValueConversionFn() {
        return valueConversionFn;
    }

    /**
     * With only a handler set, the map has one entry, "handler"; a missing "valueConversionFn" key
     * means no conversion function was given.
     */
    public Map<String, Value> toMap() {
        Map<String, Value> map = new HashMap<>();
        putIfNotNull(map, "handler", handlerFn);
        putIfNotNull(map, "valueConversionFn", valueConversionFn);

        return map;
    }

    /**
     * Skips null values so that absent settings never show up as keys holding null.
     */
    private void putIfNotNull(Map<String, Value> map, String key, Value value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Value<Id> valueConversionFn;
        private Value<Id> handlerFn;

        private Builder() {
        }

        public Builder valueConversionFn(final Value<Id> valueConversionFn) {
            this.valueConversionFn = valueConversionFn;
            return this;
        }

        public Builder handlerFn(final Value<Id> handlerFn) {
            this.handlerFn = handlerFn;
            return this;
        }

        public TypeSpecificDiffConfiguration build() {
            // All types must have a handler function, but a value conversion function is optional
            if (handlerFn == null) {
                throw new IllegalStateException("Handler function required for all types");
            }

            return new TypeSpecificDiffConfiguration(this);
        }
    }
}
