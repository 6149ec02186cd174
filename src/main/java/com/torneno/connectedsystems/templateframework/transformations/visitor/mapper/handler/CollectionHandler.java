/*
 * Maps any Collection through the child callback in iteration order, with a running index from 0
 * as each path segment. The results come back as a new ArrayList, so sets also return as lists.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandleNodeFunction;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandlingAbility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionHandler<T, U extends Context<T>> extends AbstractNodeHandler<T,U> {
    @Override
    public Object handleNodeCore(Object node, HandleNodeFunction handleChild, U context) {
        Collection<T> collection = (Collection<T>) node;
        List<Object> newList = new ArrayList<>(collection.size());
        // The index counts iterations, because a Collection has no positions of its own. For an
        // unordered set, the numbers follow whatever order the iterator yields.
        int index = 0;
        for (T o : collection) {
            Object convert = handleChild.handle(o, index);
            newList.add(convert);
            index++;
        }
        return newList;
    }

    @Override
    public HandlingAbility canHandleNodeClass(Class<?> nodeClass) {
        return HandlingAbility.fromBoolean(Collection.class.isAssignableFrom(nodeClass));
    }
}
