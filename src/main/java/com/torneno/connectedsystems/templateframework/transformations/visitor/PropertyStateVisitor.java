/*
 * Adapts the generic visitor to PropertyState trees. On the way in it unwraps a state to its raw
 * value, so the traversal visits that value's children. On the way back it rewraps the transformed
 * value into the state taken from the context stack.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.util.Stack;

public class PropertyStateVisitor<T extends Context<PropertyState>> implements GenericVisitor<PropertyState, T> {

    protected PropertyState visitBefore(PropertyState propertyState, T context) {
        // no-op, override this to implement your own logic
        return propertyState;
    }

    protected PropertyState visitAfter(Object node, PropertyState propertyState, T context) {
        // override this to implement your own logic
        return propertyState.setValue(node);
    }

    @Override
    public Object visitBefore(Object node, T context) {
        PropertyState initialState = (PropertyState) node;
        PropertyState state = visitBefore(initialState, context);
        return state.getValue();
    }

    @Override
    public Object visitAfter(Object node, T context) {
        Stack<Context.Frame<PropertyState>> stack = context.getStack();
        // Pops rather than peeks, so each call uses up one frame. The top frame must hold the
        // PropertyState this node was unwrapped from, or the value is rewrapped into the wrong
        // state.
        PropertyState initialState = stack.pop().getObject();
        PropertyState state = visitAfter(node, initialState, context);
        return state;
    }
}
