/*
 * Merges two maps that each hold a property's state ("#t" type, "#e" validations, "#v" per-key
 * values), provided both sides' types are local or null. The "#v" entries are merged key by key:
 * shared keys are merged recursively through the MergeContext, and keys found on one side only are
 * copied. When a shared key's states are local types that differ, both values are kept: the left
 * under the key and the right under a suffixed key. The merged entries are then wrapped with the
 * chosen type and validations.
 */
package com.torneno.connectedsystems.templateframework.util.mergers.diffs;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.util.CstfMapFactory;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeContext;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.MergeRule;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.selectors.MapSelector;
import com.torneno.connectedsystems.templateframework.util.mergers.builder.strategies.MapMergeStrategy;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentFieldAddressable;

import java.util.Map;

public class LocalTypePropertyStateMergeRuleForObjectDiff extends MapMergeStrategy implements MergeRule {

    /**
     * Suffix added to a property key to store the right-hand state when the two sides' local types
     * differ, so the conflicting value is kept beside the left one.
     */
    public static final String RIGHT_HAND_VALUE = "#RHS_VALUE";

    public LocalTypePropertyStateMergeRuleForObjectDiff(CstfMapFactory mapFactory) {
        super(mapFactory);
    }

    @Override
    public boolean matches(Value lhs, Value rhs, MergeContext context) {
        // Map shape is checked first, so the "#t" lookup in isLocalTypeOrNull only runs on values
        // that passed the map selector.
        boolean areMaps = MapSelector.getInstance().matches(lhs, rhs, context);
        if (!areMaps) {
            return false;
        }

        // check if lhs and rhs is local/null type
        return isLocalTypeOrNull(lhs) && isLocalTypeOrNull(rhs);
    }

    @Override
    public Value merge(Value lhsValue, Value rhsValue, MergeContext context) {
        FluentFieldAddressable builder = mapFactory.builder();
        // Both inputs go through the inherited null-or-empty check before they are cast to maps.
        // The maps are only read; all output goes to the builder.
        lhsValue = checkNullOrEmptyAndReturnDefault(lhsValue, mapFactory);
        rhsValue = checkNullOrEmptyAndReturnDefault(rhsValue, mapFactory);

        AbstractTalsatraMap<? extends Value> lhs = (AbstractTalsatraMap) lhsValue.getValue();
        AbstractTalsatraMap<? extends Value> rhs = (AbstractTalsatraMap) rhsValue.getValue();
        // the lhs has priority
        Value propertyType = Value.isNull(lhsValue)
                ? rhs.get("#t")
                : lhs.get("#t");
        // The validations follow the same rule as the type: the left side wins unless it is null.
        Value validations = Value.isNull(lhsValue)
                ? rhs.get("#e")
                : lhs.get("#e");
        AbstractTalsatraMap<? extends Value> lhsPropertyStateValue = getPropertyStateValue(lhs);
        AbstractTalsatraMap<? extends Value> rhsPropertyStateValue = getPropertyStateValue(rhs);

        // First pass: every left key lands in the output, either as is, merged, or paired with a
        // suffixed right value.
        for (Map.Entry<String, ? extends Value> lhsEntry : lhsPropertyStateValue.entrySet()) {
            String key = lhsEntry.getKey();
            Value lhsEntryValue = lhsPropertyStateValue.get(key);
            if (rhsPropertyStateValue.containsKey(key)) {
                // if either side is a local type and the types differ, use the value from the lhs
                // and add a RHS value for the rhs value
                Value rhsEntryValue = rhsPropertyStateValue.get(key);
                // Example: "addr" has type A on the left and type B on the right. The output gets
                // "addr" holding the left state and "addr#RHS_VALUE" holding the right state.
                if (areLocalTypesAndAreDifferentTypes(lhsEntryValue, rhsEntryValue)) {
                    builder.put(key, lhsEntryValue);
                    builder.put(key + RIGHT_HAND_VALUE, rhsEntryValue);
                } else {
                    // otherwise let the merge context handle the merge and set the new merged value
                    MergeContext newContext = context.newContext(key);
                    // Each shared key is merged in a child context named after that key, which
                    // recurses into nested states.
                    Value mergedValue = context.merge(lhsEntryValue, rhsEntryValue, newContext);
                    builder.put(key, mergedValue);
                }
            } else {
                // key does not exist in the RHS map
                builder.put(key, lhsEntryValue);
            }
        }

        // Second pass adds only right-only keys, because shared keys were already written in the
        // first pass.
        for (Map.Entry<String, ? extends Value> rhsEntry : rhsPropertyStateValue.entrySet()) {
            String key = rhsEntry.getKey();
            if (!lhsPropertyStateValue.containsKey(key)) {
                builder.put(key, rhsEntry.getValue());
            }
        }

        // add in the type and validations alongside the merged value
        Value mergedPropertyStateValue = builder.toValue();
        Value mergedPropertyState = mapFactory.builder().put("#t", propertyType).put("#e", validations).put("#v", mergedPropertyStateValue).toValue();
        return mergedPropertyState;
    }

    private AbstractTalsatraMap<? extends Value> getPropertyStateValue(AbstractTalsatraMap<? extends Value> value) {
        // An empty map has no "#v", so it is returned itself and acts as a state with no entries.
        if (value.isEmpty()) {
            return value;
        }
        return (AbstractTalsatraMap) value.get("#v").getRuntimeValue().getValue();
    }

    private boolean areLocalTypesAndAreDifferentTypes(Value lhsValue, Value rhsValue) {
        AbstractTalsatraMap<? extends Value> lhs = (AbstractTalsatraMap) lhsValue.getValue();
        AbstractTalsatraMap<? extends Value> rhs = (AbstractTalsatraMap) rhsValue.getValue();
        // A shared entry without a "#t" type is not a property state and stops the merge with an
        // exception.
        if (lhs.get("#t") == null) {
            throw new RuntimeException("lhs is not a PropertyState!");
        }
        if (rhs.get("#t") == null) {
            throw new RuntimeException("rhs is not a PropertyState!");
        }
        // True when at least one side is local or null and the two "#t" values are not equal.
        // Equal types fall through to a normal recursive merge.
        return (isLocalTypeOrNull(lhsValue) || isLocalTypeOrNull(rhsValue)) && !lhs.get("#t").equals(rhs.get("#t"));
    }

    /**
     * Whether the value is null or its "#t" entry parses to a local type reference.
     */
    private boolean isLocalTypeOrNull(Value value) {
        // null values are local types as well
        if (Value.isNull(value)) {
            return true;
        }

        AbstractTalsatraMap<? extends Value> valueMap = (AbstractTalsatraMap) value.getValue();
        Value typeValue = valueMap.get("#t");
        if (typeValue == null) {
            return false;
        }
        // The "#t" value is unwrapped to its runtime String and parsed as a type reference. The
        // result depends only on whether that reference is local.
        Value type = typeValue.getRuntimeValue();
        String typeString = (String) type.getValue();

        TypeReference typeRef = TypeReference.parse(typeString);
        return typeRef.isLocalType();
    }
}
