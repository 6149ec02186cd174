/*
 * Each entry's value goes through the child callback with its key as the path segment. The context
 * is then asked whether that key is trimmed. Kept pairs go, in the map's iteration order, into
 * parallel key and value lists that are rebuilt as an ImmutableDictionary or a Dictionary.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandleNodeFunction;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandlingAbility;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rebuilds an AbstractTalsatraMap by mapping each value through handleNode and leaving out keys the
 * context trims.
 */
public class AbstractTalsatraMapHandler<T, U extends Context<T>> extends AbstractNodeHandler<T, U>{

    /**
     * When true, every input map is rebuilt as a Dictionary. When false, only inputs that already
     * are Dictionary instances come back as Dictionary.
     */
    private final boolean convertToDictionaries;

    public AbstractTalsatraMapHandler(boolean convertToDictionaries) {
        this.convertToDictionaries = convertToDictionaries;
    }

    @Override
    public Object handleNodeCore(Object node, HandleNodeFunction handleNode, U context) {
        Set<Map.Entry<String, Value>> entries = ((AbstractTalsatraMap) node).entrySet();
        List<String> keys = new LinkedList<>();
        List<Value> values = new LinkedList<>();
        for (Map.Entry<String, Value> entry : entries) {
            // The callback runs before the trim check, so a trimmed entry's subtree is still
            // visited and its result is then dropped. A callback result that is not a Value throws
            // ClassCastException here.
            Value convertedObj = (Value) handleNode.handle(entry.getValue(), entry.getKey());
            if (!context.shouldTrimNode(entry.getKey())) {
                keys.add(entry.getKey());
                values.add(convertedObj);
            }
        }
        // Maps that are not Dictionaries stay immutable unless conversion to dictionaries was requested.
        if (!convertToDictionaries && !(node instanceof Dictionary)) {
            return new ImmutableDictionary(keys.toArray(new String[0]), values.toArray(new Value[0]));
        } else {
            // Reached when conversion was requested or the input already is a Dictionary, so a
            // Dictionary in gives a Dictionary out either way.
            return new Dictionary(keys.toArray(new String[0]), values.toArray(new Value[0]));
        }
    }

    @Override
    public HandlingAbility canHandleNodeClass(Class<?> nodeClass) {
        return HandlingAbility.fromBoolean(AbstractTalsatraMap.class.isAssignableFrom(nodeClass));
    }
}
