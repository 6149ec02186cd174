/*
 * Rebuilds any Map as a new HashMap. Each value goes through the child callback with its key as
 * the path segment, and the result is kept unless the context trims that key.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandleNodeFunction;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandlingAbility;

import java.util.HashMap;
import java.util.Map;

public class MapHandler<T, U extends Context<T>> extends AbstractNodeHandler<T,U>{

    @Override
    public Object handleNodeCore(Object node, HandleNodeFunction handleNode, U context) {
        // A HashMap keeps no key order, so, for example, a LinkedHashMap's insertion order is lost
        // in the result.
        Map<Object, Object> newMap = new HashMap<>();

        for (Map.Entry<Object, T> entry : ((Map<Object, T>) node).entrySet()) {
            // The callback runs before the trim check, so a trimmed entry's subtree is still
            // visited even though its result is discarded.
            Object convertedObj = handleNode.handle(entry.getValue(), entry.getKey());
            if (!context.shouldTrimNode(entry.getKey())) {
                newMap.put(entry.getKey(), convertedObj);
            }
        }
        return newMap;
    }

    @Override
    public HandlingAbility canHandleNodeClass(Class<?> nodeClass) {
        return HandlingAbility.fromBoolean(Map.class.isAssignableFrom(nodeClass));
    }
}
