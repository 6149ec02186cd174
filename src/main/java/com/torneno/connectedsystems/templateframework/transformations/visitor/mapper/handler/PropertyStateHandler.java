package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler;

import com.torneno.connectedsystems.templateframework.transformations.visitor.UntrimmableContext;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandleNodeFunction;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.HandlingAbility;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

/**
 * Handles trees of a property template descriptor tree
 */
public class PropertyStateHandler<T, U extends UntrimmableContext<T>> extends AbstractNodeHandler<T,U> {

    @Override
    public Object handleNodeCore(Object node, HandleNodeFunction handleChild, U context) {
        AbstractTalsatraMap nodeAsMap = (AbstractTalsatraMap) node;
        // Only the "#v" entry is visited. Other entries such as "#t" pass through setAll
        // unchanged. The value is devarianted before mapping.
        Value value = Devariant.devariant(nodeAsMap.get("#v"));
        return nodeAsMap.setAll(
                new String[]{"#v"},
                new Value[]{(Value) handleChild.handle(value, "#v")}
        );
    }

    @Override
    public HandlingAbility canHandleNodeClass(Class<?> nodeClass) {
        // All PropertyStates are Dictionaries, but not all Dictionaries need special handling
        return AbstractTalsatraMap.class.isAssignableFrom(nodeClass) ? HandlingAbility.MAYBE : HandlingAbility.NO;
    }

    @Override
    public boolean canHandleNode(Object node) {
        // Use something to check whether this Dictionary is a property state. We just check for the existence of '#t'.
        AbstractTalsatraMap nodeAsMap = (AbstractTalsatraMap) node;
        // A map counts as a property state only when it has a "#t" key. Other maps get MAYBE from
        // the class check and fall to other handlers.
        return nodeAsMap.containsKey("#t");
    }

    @Override
    public boolean isLocalContextPathSegment(Object pathSegment) {
        // Numbers and strings not starting with "#" are local segments. For example, 0 and "name"
        // are local, while "#v" and "#t" are not.
        return pathSegment instanceof Number || pathSegment instanceof String && !((String) pathSegment).startsWith("#");
    }
}
