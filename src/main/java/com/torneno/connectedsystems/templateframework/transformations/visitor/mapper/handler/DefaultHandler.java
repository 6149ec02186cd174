/*
 * Fallback handler that returns every node unchanged without calling the child callback, so
 * nothing beneath the node is visited.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandleNodeFunction;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandlingAbility;

public class DefaultHandler<T, U extends Context<T>> extends AbstractNodeHandler<T, U> {
    @Override
    public Object handleNodeCore(Object node, HandleNodeFunction handleChild, U context) {
        return node;
    }

    // This handler is the "default case", so it accepts every node class.
    public HandlingAbility canHandleNodeClass(Class<?> nodeClass) {
        // Because YES is returned, the base class's canHandleNode also accepts every node.
        return HandlingAbility.YES;
    }
}
