/*
 * Stops a property state walk with an IllegalStateException as soon as it reaches a state marked
 * as an expression. Otherwise it returns the state unchanged. The message notes that local types
 * nested more than one level are always rendered as expressions.
 */
package com.torneno.connectedsystems.templateframework.functions.validation;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.PropertyStateVisitor;

/**
 * Rejects any property state holding an expression, as Connected Systems do not allow them.
 */
public class ThrowOnExpressionStateVisitor extends PropertyStateVisitor<Context<PropertyState>> {
    @Override
    protected PropertyState visitBefore(PropertyState state, Context<PropertyState> context) {
        if(state.isExpression()) {
            throw new IllegalStateException("Expressions are not allowed in Connected Systems. Note: Local types nested more than one level are always rendered as expressions.");
        }
        return state;
    }
}
