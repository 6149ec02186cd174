/*
 * Base for node handlers: handleNode checks the node's class with canHandleNodeClass and passes
 * only nodes answered YES or MAYBE on to the subclass's handleNodeCore. canHandleNode accepts only
 * a firm YES. Every path segment counts as local unless a subclass overrides
 * isLocalContextPathSegment.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandleNodeFunction;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandlingAbility;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.NodeHandler;

public abstract class AbstractNodeHandler<T, U extends Context<T>> implements NodeHandler<T,U> {
    public abstract Object handleNodeCore(Object node, HandleNodeFunction handleChild, U context);

    @Override
    public final Object handleNode(Object node, HandleNodeFunction handleChild, U context) {
        HandlingAbility canHandle = this.canHandleNodeClass(node.getClass());
        // Any other answer, such as NO, throws before handleNodeCore runs. A null node fails
        // earlier, on getClass().
        if (!HandlingAbility.YES.equals(canHandle) && !HandlingAbility.MAYBE.equals(canHandle)) {
            // Just sanity checking
            throw new IllegalArgumentException("Cannot handle node of class " + node.getClass().getName());
        }
        return handleNodeCore(node,handleChild,context);
    }

    @Override
    public boolean canHandleNode(Object node) {
        // A MAYBE class gives false here, so a handler answering MAYBE needs its own canHandleNode
        // to accept any node.
        return HandlingAbility.YES.equals(this.canHandleNodeClass(node.getClass()));
    }

    @Override
    public boolean isLocalContextPathSegment(Object pathSegment) {
        return true;
    }
}
