package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper;

/**
 * Callback handed to a handler so that it can have the mapper handle child nodes.
 */
@FunctionalInterface
public interface HandleNodeFunction {
  
  /**
   * The mapper pushes pathSegment with the node, marking the child's position in the traversal.
   */
  public Object handle(Object node, Object pathSegment);

}
