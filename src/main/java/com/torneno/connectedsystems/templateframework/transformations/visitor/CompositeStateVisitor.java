/*
 * Chains several PropertyStateVisitor instances so they act as one. visitBefore passes the state
 * through each visitor in list order, and visitAfter passes it through them in reverse order. Both
 * then hand the result to the inherited PropertyStateVisitor method.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Composite visitor for PropertyState.
 */
public class CompositeStateVisitor<T extends Context<PropertyState>> extends PropertyStateVisitor<T> {

    private final List<PropertyStateVisitor<T>> visitorList;
    private final List<PropertyStateVisitor<T>> reversedVisitorList;

    public CompositeStateVisitor(final List<PropertyStateVisitor<T>> visitorList) {
        this.visitorList = visitorList;

        // Reversed once here so visitAfter can iterate without reversing per node; the visitor
        // that first sees a state before its children is the last to see it after them.
        this.reversedVisitorList = new ArrayList<>(visitorList);
        Collections.reverse(reversedVisitorList);
    }

    @Override
    protected PropertyState visitBefore(PropertyState state, T context) {
        for (PropertyStateVisitor<T> v : visitorList) {
            state = v.visitBefore(state, context);
        }
        return super.visitBefore(state, context);
    }

    @Override
    protected PropertyState visitAfter(Object node, PropertyState state, T context) {
        // Each visitor receives the previous one's state and value, in reverse list order.
        for (PropertyStateVisitor<T> v : reversedVisitorList) {
            state = v.visitAfter(node, state, context);
            node = state.getValue();
        }
        // The chained result is also passed through the inherited visitAfter.
        return super.visitAfter(node, state, context);
    }
}
