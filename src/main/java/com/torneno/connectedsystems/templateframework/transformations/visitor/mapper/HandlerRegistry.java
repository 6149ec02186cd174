/*
 * Picks a NodeHandler for a node in two steps. First, each node class is filtered once by
 * canHandleNodeClass, and the result is cached. Then, if more than one candidate remains,
 * canHandleNode is called on the actual node to decide. Null nodes, and classes that no handler
 * accepts, get the shared DefaultHandler.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.DefaultHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HandlerRegistry<T, U extends Context<T>> {
  
  private static final DefaultHandler DEFAULT_HANDLER = new DefaultHandler();
  
  private final List<NodeHandler<T, U>> handlers;
  private final Map<Class<?>, List<NodeHandler<T, U>>> handlerCache = new HashMap<>();
  
  public HandlerRegistry(NodeHandler<T, U> ... handlers) {
    this.handlers = Arrays.asList(handlers);
  }
  
  public HandlerRegistry(List<NodeHandler<T, U>> handlers) {
    this.handlers = handlers;
  }
  
  public NodeHandler<T, U> getHandler(Object node) {
    if (node == null) return DEFAULT_HANDLER;
    
    Class<?> nodeClass = node.getClass();
    
    List<NodeHandler<T, U>> cachedHandlers = handlerCache.get(nodeClass);
    if (cachedHandlers != null) return getHandler(node, cachedHandlers);
    
    LinkedList<NodeHandler<T, U>> possibleHandlers = new LinkedList<>();
    // The list is cached before it is filled, and the cache holds this same list object, so it
    // ends up containing the handlers added below.
    handlerCache.put(nodeClass, possibleHandlers);
    for (NodeHandler<T, U> handler : handlers) {
      HandlingAbility canHandleNodeClass = handler.canHandleNodeClass(nodeClass);
      if (HandlingAbility.YES.equals(canHandleNodeClass) || HandlingAbility.MAYBE.equals(canHandleNodeClass)) {
        possibleHandlers.add(handler);
      }
    }
    // When the list holds only DefaultHandler, later nodes of this class get it straight from the
    // cache.
    if (possibleHandlers.size() == 0) possibleHandlers.add(DEFAULT_HANDLER);
    return getHandler(node, possibleHandlers);
  }

  private NodeHandler<T, U> getHandler(Object node, List<NodeHandler<T, U>> possibleHandlers) {
    // A single candidate is returned without calling canHandleNode, even if it answered MAYBE.
    if (possibleHandlers.size() == 1) {
      return possibleHandlers.get(0);
    }
    
    for (NodeHandler<T, U> handler : possibleHandlers) {
      if (handler.canHandleNode(node)) {
        return handler;
      }
    }
    return DEFAULT_HANDLER;
  }
  
}
