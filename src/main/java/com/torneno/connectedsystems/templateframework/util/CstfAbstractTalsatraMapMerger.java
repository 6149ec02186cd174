package com.torneno.connectedsystems.templateframework.util;

import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.util.FluentFieldAddressable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds a new map from two map values through the factory's builder; neither input map is written
 * to.
 */
public final class CstfAbstractTalsatraMapMerger {
    private final CstfMapFactory mapFactory;

    public CstfAbstractTalsatraMapMerger(CstfMapFactory mapFactory) {
        this.mapFactory = mapFactory;
    }

    /**
     * Creates a new AbstractTalsatraMap by combining the properties of two AbstractTalsatraMaps. A null side is treated
     * as an empty map. Keys present on both sides are merged recursively when both values are maps, concatenated
     * (right-hand elements first) when both are lists, and otherwise the right-hand value wins.
     */
    public Value<? extends AbstractTalsatraMap<? extends Value>> merge(Value lhsAsValue, Value rhsAsValue) {
        FluentFieldAddressable builder = mapFactory.builder();

        // A missing or null-valued side becomes an empty map, so the loops below simply copy the
        // other side.
        if (lhsAsValue == null || Value.isNull(lhsAsValue)) {
            lhsAsValue = mapFactory.empty();
        }

        if (rhsAsValue == null || Value.isNull(rhsAsValue)) {
            rhsAsValue = mapFactory.empty();
        }

        // Cast the values to abstract talsatra maps
        AbstractTalsatraMap<? extends Value> lhs = (AbstractTalsatraMap<? extends Value>) lhsAsValue.getValue();
        AbstractTalsatraMap<? extends Value> rhs = (AbstractTalsatraMap<? extends Value>) rhsAsValue.getValue();

        // Add all the keys from the left hand side with the priority of lower
        for (Map.Entry<String, ? extends Value> entry : lhs.entrySet()) {
            String key = entry.getKey();
            Value lhsValue = lhs.get(key);
            builder.put(key, lhsValue);
        }

        for (Map.Entry<String, ? extends Value> entry : rhs.entrySet()) {
            String key = entry.getKey();
            Value rhsValue = entry.getValue();
            // Null when the key is absent on the left, in which case mergeValues returns the right
            // value unchanged.
            Value lhsValue = lhs.get(key);

            Value mergedValue = mergeValues(lhsValue, rhsValue);

            builder.put(key, mergedValue);
        }

        return builder.toValue();
    }

    /**
     * Merges two {@link Value}s according to specified rules (see merge function above).
     *
     * @param lhsValue
     *            The lower-priority value
     * @param rhsValue
     *            The higher-priority value
     * @return The merged value
     */
    private Value mergeValues(Value lhsValue, Value rhsValue) {
        boolean isLhsDictionary = isAbstractTalsatraMap(lhsValue);
        boolean isRhsDictionary = isAbstractTalsatraMap(rhsValue);

        if (isLhsDictionary && isRhsDictionary) {
            // Nested maps are merged with these same rules, one level of recursion per level of
            // nesting.
            Value<? extends AbstractTalsatraMap<? extends Value>> mergedDictionary = merge(unwrapVariant(lhsValue),
                unwrapVariant(rhsValue));

            return mergedDictionary;
        } else if (isList(lhsValue) && isList(rhsValue)) {
            return mergeLists(lhsValue, rhsValue);
        }

        // Any other pair lets the right win, including a null right value over a non-null left
        // one.
        return rhsValue;
    }

    /**
     * Determine if a {@link Value} is of a list type.
     *
     * @param listValue
     *            The value to be checked
     * @return {@code true} if that {@link Value} is non-null and of a list type
     */
    private static boolean isList(Value listValue) {
        // Null or null-valued inputs never count as lists, so they fall through to the right-wins
        // rule.
        final boolean isNull = listValue == null || listValue.isNull();
        if (isNull) {
            return false;
        }

        return listValue.getType().isListType();
    }

    /**
     * Merges two lists.
     *
     * @param lhsValue
     *            The lower-priority list
     * @param rhsValue
     *            The higher-priority list
     * @return A list of variants with the right-hand elements first, followed by the left-hand elements
     */
    private static Value mergeLists(Value lhsValue, Value rhsValue) {
        Session defaultSession = DefaultSession.getDefaultSession();
        // Both lists are cast to variant arrays so lists of different element types can be joined,
        // e.g. left [1, 2] and right [3] give [3, 1, 2].
        Variant[] lhsArray = (Variant[]) Type.LIST_OF_VARIANT.castStorage(lhsValue, defaultSession);
        Variant[] rhsArray = (Variant[]) Type.LIST_OF_VARIANT.castStorage(rhsValue, defaultSession);
        final List<Variant> concatenated = new ArrayList<Variant>(Arrays.asList(rhsArray));
        concatenated.addAll(Arrays.asList(lhsArray));

        return Type.LIST_OF_VARIANT.valueOf(concatenated.toArray(new Variant[] {}));
    }

    private static boolean isAbstractTalsatraMap(Value lhsValue) {
        if (lhsValue == null || lhsValue.isNull()) {
            return false;
        }

        // A map wrapped in a Variant is unwrapped for this type check and again before merging.
        Type type = unwrapVariant(lhsValue).getType();
        return Type.isOneOf(type, Type.DICTIONARY, Type.MAP);
    }

    private static Value unwrapVariant(Value value) {
        return value.isVariant() ? (Value) value.getValue() : value;
    }
}
