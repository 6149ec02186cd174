package com.torneno.connectedsystems.templateframework.transformations.visitor;

/**
 * Abstract visitor that provides a method you need to implement to determine whether a node should be visited
 * @param <T>
 * @param <U>
 */
public abstract class AbstractFilteredGenericVisitor<T, U extends Context<T>> implements GenericVisitor<T, U> {

    /**
     * Final, so subclasses cannot skip the filter. A node that shouldVisit rejects is returned
     * unchanged.
     */
    @Override
    public final Object visitBefore(Object node, U context) {
        return shouldVisit(node, context) ? visitBeforeInternal(node, context) : node;
    }

    /**
     * shouldVisit is asked again for the after pass and nothing is carried over from visitBefore.
     * It must accept the same nodes here as it did before.
     */
    @Override
    public final Object visitAfter(Object node, U context) {
        return shouldVisit(node, context) ? visitAfterInternal(node, context) : node;
    }

    /**
     * Return true to specify that the given node should be visited by the transform function.
     * @param node
     * @param context
     * @return true to specify that the given node should be visited by the transform function.
     */
    protected abstract boolean shouldVisit(final Object node, final U context);

    /**
     * Transform the input node and/or possibly perform recursion on an object node.
     * @param node the object node.
     * @param context the current context.
     * @return an Object node.
     */
    protected abstract Object visitBeforeInternal(Object node, U context);

    /**
     * Transform the input node and/or possibly perform recursion on an object node.
     * @param node the object node.
     * @param context the current context.
     * @return an Object node.
     */
    protected abstract Object visitAfterInternal(final Object node, final U context);

}
