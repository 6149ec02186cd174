package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;

public interface NodeHandler<T, U extends Context<T>> {
  
  /**
   * Handles the nodes child nodes.
   * @param node the node to handle
   * @param handleNode function used to invoke the mapper to handle child nodes
   * @param context the context of the current traversal
   * @return the handled node
   */
  public Object handleNode(Object node, HandleNodeFunction handleNode, U context);
  
  /**
   * Called once per node class. YES and MAYBE make this handler a candidate for every node of that
   * class, and NO excludes it.
   */
  public HandlingAbility canHandleNodeClass(Class<?> nodeClass);
  
  /**
   * This is invoked on individual nodes when more than one handler may handle the node's class.
   * 
   * @param node the node to check
   * @return whether this handler handles the node
   */
  public boolean canHandleNode(Object node);
  
  /**
   * Decides which path segment on the traversal stack the handler's local context is pushed with.
   */
  public boolean isLocalContextPathSegment(Object pathSegment);

}
