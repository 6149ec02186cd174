/*
 * Removes validation error messages from each property state it is handed. The visitor hook
 * returns the same state object, so the walk goes on over the changed state rather than over a
 * replacement.
 */
package com.torneno.connectedsystems.templateframework.functions.validation;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.PropertyStateVisitor;

import java.util.List;

/**
 * This visitor clears propertyState of validation errors.
 */
public class ClearValidationErrorVisitor extends PropertyStateVisitor<Context<PropertyState>> {
    @Override
    public PropertyState visitBefore(PropertyState propertyState, Context<PropertyState> context) {
        List<String> errors = propertyState.getErrors();
        // Skips the clear call when there is no error list or the list is empty.
        if (errors != null && !errors.isEmpty()) {
            propertyState.clearErrors();
        }
        return propertyState;
    }
}
