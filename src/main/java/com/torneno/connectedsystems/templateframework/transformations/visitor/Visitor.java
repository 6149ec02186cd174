package com.torneno.connectedsystems.templateframework.transformations.visitor;

/**
 * Interface to create custom transformations when traversing a PropertyState tree.
 *
 * @param <T> The type of the context used in this visitor.
 */
public interface Visitor<T> extends GenericVisitor<T , Context<T>> {

  /**
   * @param node the object being visited
   * @param context the full transformation context
   * @return the new object that should replace the one being visited
   */
  Object visitBefore(Object node, Context<T> context);

  /**
   * @param node the object for the node just traversed
   * @param context the full transformation context
   * @return the new object that should replace the one being visited
   */
  Object visitAfter(Object node, Context<T> context);
}
