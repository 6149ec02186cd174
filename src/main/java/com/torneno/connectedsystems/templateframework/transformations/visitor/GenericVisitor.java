package com.torneno.connectedsystems.templateframework.transformations.visitor;

/**
 * A {@link GenericVisitor} can be used to recursively walk an object while modifing it.
 */
public interface GenericVisitor<T, U extends Context<T>> {

    /**
     * Transform the input node and/or possibly perform recursion on an object node.
     * @param node the object node.
     * @param context the current context.
     * @return an Object node.
     */
    Object visitBefore(Object node, U context);

    /**
     * Transform the input node and/or possibly perform recursion on an object node.
     * @param node the object node.
     * @param context the current context.
     * @return an Object node.
     */
    Object visitAfter(Object node, U context);

}
