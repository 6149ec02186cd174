package com.torneno.connectedsystems.templateframework.transformations.visitor.softcast;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Visitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.VisitorUtils;

import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Represents the core logic for merging two {@link PropertyState} together.
 * Visits a {@link PropertyState} and if the old state has a non-default value that may be kept,
 * it overwrites the value of the new property state with it.
 */
public class PropertyStateMergeVisitor implements Visitor<PropertyState> {

    /**
     * The old descriptor only supplies values to carry over. The new descriptor supplies structure
     * and property descriptors.
     */
    private final ConfigurationDescriptor oldConfigurationDescriptor;
    private final ConfigurationDescriptor newConfigurationDescriptor;

    public PropertyStateMergeVisitor(ConfigurationDescriptor oldConfigurationDescriptor,
                                     ConfigurationDescriptor newConfigurationDescriptor) {
        this.oldConfigurationDescriptor = oldConfigurationDescriptor;
        this.newConfigurationDescriptor = newConfigurationDescriptor;
    }

    /**
     * Returns the value of the visited {@link PropertyState} so that the mapper
     * operates on the children nodes of this level. If the base {@link PropertyState}
     * node were returned, the Visitor would only operate on that node instance.
     * @param node {@link PropertyState}
     * @param context {@link Context}
     * @return the value of the {@link PropertyState} via {@link PropertyState#getValue()}
     */
    @Override
    public Object visitBefore(Object node, Context<PropertyState> context) {
        PropertyState propertyState = (PropertyState) node;
        return propertyState.getValue();
    }

    /**
     * Avoids dropping values from the previous state that differ from the defaults.
     *
     * The core logic determines whether the old property state instance has a different
     * property state as the new property state.
     *
     * If it does, the value of the new property state is overwritten by that of the old property state
     * @param node Key value pair of the currently visited state property from the from visitBefore.
     *             It can be a java Object or an {@link com.torneno.core.expr.portable.Value}.
     * @param context {@link Context} containing the path segment of the current node
     */
    @Override
    public Object visitAfter(Object node, Context<PropertyState> context) {
        // The frame popped below is the current node's. The path is built from the frames that
        // remain, bottom of the stack first, with null segments skipped.
        Stack<Context.Frame<PropertyState>> stack = context.getStack();
        // pop the current state and set the value
        PropertyState currentState = stack.pop().getObject().setValue(node);

        // simulate the "PropertyPath" since this is not possible to get from the mapper
        List<Object> paths = context.getStack().stream()
                .map(Context.Frame::getPathSegment)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        PropertyPath propertyPath = new PropertyPath(paths);

        PropertyState oldRootState = oldConfigurationDescriptor.getRootState();
        // A null old state means the path does not exist in the old tree, and the new state is
        // returned with its mapped value.
        PropertyState oldState = oldRootState.getPropertyStateAtPath(propertyPath);
        if (oldState == null) {
            // we do not need to merge this new state in the old since
            // it does not exist in the old descriptor
            return currentState;
        }

        // This may be null when the new descriptor has no property at the path; shouldKeepOldState
        // then answers false and the new state wins.
        PropertyDescriptor currentDescriptor = VisitorUtils.getPropertyDescriptorAtPath(
                newConfigurationDescriptor, propertyPath);
        return mergeState(oldState, currentState, currentDescriptor);
    }

    /**
     * The old value and type replace the new ones only when shouldKeepOldState holds. For a
     * non-system type they are copied as is. For a system type they are copied only when the old
     * value is non-null and differs from that type's default.
     */
    private PropertyState mergeState(PropertyState oldState,
                                     PropertyState currentState,
                                     PropertyDescriptor currentDescriptor) {
        TypeReference currentStateType = currentState.getType();
        if (shouldKeepOldState(currentDescriptor, oldState)) {
            if (!currentStateType.isSystemType()) {
                return currentState.setValue(oldState.getValue())
                        .setType(oldState.getType());
            }
            Object oldValue = oldState.getValue();
            // The default is taken from the new state's type, not the old one. An old value equal
            // to that default is treated like null and not carried over.
            boolean isDefault = Objects.equals(currentStateType.toSystemType().getDefault(), oldValue)
                    || oldValue == null;
            if (!isDefault) {
                return currentState.setValue(oldValue)
                        .setType(oldState.getType());
            }
        }
        return currentState;
    }

    private boolean shouldKeepOldState(PropertyDescriptor propertyDescriptor, PropertyState oldPropertyState) {
        // A null descriptor always yields false, so properties missing from the new descriptor
        // never take old values.
        return propertyDescriptor != null && (canKeepExpression(propertyDescriptor, oldPropertyState)
                || canKeepSystemType(propertyDescriptor, oldPropertyState));
    }

    private boolean canKeepExpression(PropertyDescriptor propertyDescriptor, PropertyState oldPropertyState) {
        // An old expression is kept only if the new property accepts expressions.
        return oldPropertyState.isExpression() && propertyDescriptor.isExpressionable();
    }
    private boolean canKeepSystemType(PropertyDescriptor propertyDescriptor, PropertyState oldPropertyState) {
        // A literal is kept only when its type ref equals the new property's, the new property is
        // a system type, and it is not displayed as an expression.
        return oldPropertyState.getType().equals(propertyDescriptor.getTypeRef())
                && !DisplayHint.EXPRESSION.equals(propertyDescriptor.getDisplayHint())
                && propertyDescriptor.getTypeRef().isSystemType();
    }
}
