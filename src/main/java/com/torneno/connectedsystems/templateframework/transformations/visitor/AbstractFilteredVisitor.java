package com.torneno.connectedsystems.templateframework.transformations.visitor;

/**
 * This is the same filter pattern as AbstractFilteredGenericVisitor, fixed to a plain Context<T>
 * instead of a Context subtype.
 */
public abstract class AbstractFilteredVisitor<T> implements Visitor<T> {

    /**
     * Final, so the filter always applies. Rejected nodes pass through unchanged.
     */
    @Override
    public final Object visitBefore(Object node, Context<T> context) {
        return shouldVisit(node, context) ? visitBeforeInternal(node, context) : node;
    }

    /**
     * The filter is checked again for the after pass. Nothing is remembered from visitBefore.
     */
    @Override
    public final Object visitAfter(Object node, Context<T> context) {
        return shouldVisit(node, context) ? visitAfterInternal(node, context) : node;
    }

    /**
     * Return true to specify that the given node should be visited by the transform function.
     * @param node
     * @param context
     * @return true to specify that the given node should be visited by the transform function.
     */
    protected abstract boolean shouldVisit(final Object node, final Context<T> context);

    /**
     * Transform the input node and/or possibly perform recursion on an object node.
     * @param node the object node.
     * @param context the current context.
     * @return an Object node.
     */
    protected abstract Object visitBeforeInternal(Object node, Context<T> context);

    /**
     * Transform the input node and/or possibly perform recursion on an object node.
     * @param node the object node.
     * @param context the current context.
     * @return an Object node.
     */
    protected abstract Object visitAfterInternal(final Object node, final Context<T> context);

}
