/*
 * Walks an object graph depth first. For each node, a HandlerRegistry picks a NodeHandler, and the
 * first VisitorConfiguration whose handler class fits that handler supplies a visitor and a local
 * context. The visitor's visitBefore runs before the handler recurses into the children through
 * handleNode, and visitAfter runs after. A global context records every node with its path
 * segment, while each local context records only the nodes its configuration covers. Every
 * transform call builds a fresh MapperDelegate, so the registry and configuration caches last for
 * one call only.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.GenericVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.VisitorConfiguration;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.ArrayHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.CollectionHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.MapHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

public class Mapper<T, U extends Context<T>> {
  
  public static final String VISITOR_MUTATION_PATH_SEGMENT = "#changed.class.after.visitation";
  private final List<NodeHandler> handlers;
  private boolean revisitOnVisitBeforeMutation;
  
  protected Mapper() {
    this(defaultHandlers(), true);
  }
  
  public Mapper(List<NodeHandler> handlers, boolean revisitOnVisitBeforeMutation) {
    this.handlers = handlers;
    this.revisitOnVisitBeforeMutation = revisitOnVisitBeforeMutation;
  }
  
  public static <T, U extends Context<T>> Mapper defaultMapper() {
    return new Mapper(defaultHandlers(), true);
  }
  
  private static <T, U extends Context<T>> List<NodeHandler> defaultHandlers() {
    return Arrays.asList(new MapHandler(), new CollectionHandler(), new ArrayHandler());
  }
  
  public Object transform(T object, GenericVisitor<T, U> visitor, U context) {
    // Using NodeHandler.class as the handler class makes this single configuration match every
    // handler.
    return transform(object, new VisitorConfiguration(NodeHandler.class, context, Arrays.asList(new GenericVisitor[]{visitor})));
  }

  public Object transform(T object, VisitorConfiguration ... visitorConfigurations) {
    return transform(object, Arrays.asList(visitorConfigurations));
  }
  
  public Object transform(T object, List<VisitorConfiguration> visitorConfigurations) {
    return new MapperDelegate(new HandlerRegistry(handlers), visitorConfigurations, revisitOnVisitBeforeMutation).transform(object);
  }
  
  private static final class MapperDelegate {
    
    private final boolean revisitOnVisitBeforeMutation;
    private final HandlerRegistry registry;
    private final List<VisitorConfiguration> visitorConfigurations;
    private final Map<Class<?>, VisitorConfiguration> visitorConfigurationCache = new HashMap<>();
    private final Context<Object> globalContext = new Context<>();
    
    public MapperDelegate(
      HandlerRegistry registry,
      List<VisitorConfiguration> visitorConfigurations,
      boolean revisitOnVisitBeforeMutation
    ) {
      this.registry = registry;
      this.visitorConfigurations = visitorConfigurations;
      this.revisitOnVisitBeforeMutation = revisitOnVisitBeforeMutation;
    }
    
    private Object transform(Object o) {
      return handleNode(o, null);
    }
    
    private Object handleNode(Object node, Object pathSegment) {
      // This push must come first, because getLocalPathSegment searches the stack starting from
      // this node's own frame.
      globalContext.push(node, pathSegment);
      Stack<Context.Frame<Object>> stack = globalContext.getStack();
      NodeHandler nodeHandler = registry.getHandler(node);
      Optional<VisitorConfiguration> optionalConfiguration = getVisitorConfiguration(nodeHandler);
      GenericVisitor visitor = null;
      Context localContext = null;
      if (optionalConfiguration.isPresent()) {
        VisitorConfiguration visitorConfiguration = optionalConfiguration.get();
        localContext = visitorConfiguration.getContext();
        visitor = visitorConfiguration.getVisitor();

        Object localPathSegment = getLocalPathSegment(nodeHandler, stack);
        localContext.push(node, localPathSegment);
      }
      
      // Without a configuration the node passes through unchanged. If visitBefore returns null,
      // the handler and all child traversal are skipped.
      Object intermediateNode = visitor == null ? node : visitor.visitBefore(node, localContext);
      if (intermediateNode != null) {
        NodeHandler newHandler = registry.getHandler(intermediateNode);
        
        Context context = optionalConfiguration.isPresent() ? localContext : globalContext;
        
        // If visitBefore produced a node that needs a different handler, the flag decides what
        // happens. Either the new handler handles it under the current frames, or it goes through
        // handleNode again as a child with VISITOR_MUTATION_PATH_SEGMENT, which pushes new frames
        // and may select a different configuration and visitor.
        if (newHandler == nodeHandler) {
          intermediateNode = nodeHandler.handleNode(intermediateNode, this::handleNode, context);
        } else if (revisitOnVisitBeforeMutation) {
          intermediateNode = newHandler.handleNode(intermediateNode, this::handleNode, context);
        } else {
          intermediateNode = handleNode(intermediateNode, VISITOR_MUTATION_PATH_SEGMENT);
        }
      }
      
      // visitAfter is skipped when the local context says the node should be trimmed; the handled
      // node is then returned as it is.
      if (optionalConfiguration.isPresent() && !localContext.shouldTrimNode()) {
        intermediateNode = visitor.visitAfter(intermediateNode, localContext);
      }
      // These pops mirror the pushes above, so both stacks are back at the parent's depth on
      // return.
      if (optionalConfiguration.isPresent()) {
        localContext.pop();
      }
      globalContext.pop();
      return intermediateNode;
    }
    
    private Optional<VisitorConfiguration> getVisitorConfiguration(NodeHandler nodeHandler) {
      // The cache is keyed by handler class. A class with no matching configuration is not cached,
      // so its lookup scans the list again every time.
      VisitorConfiguration cachedConfiguration = visitorConfigurationCache.get(nodeHandler.getClass());
      
      if (cachedConfiguration != null) return Optional.of(cachedConfiguration); 
      
      // The first matching configuration in list order wins, so a NodeHandler.class configuration
      // placed first shadows every later one.
      for (VisitorConfiguration configuration : visitorConfigurations) {
        if (configuration.getHandlerClass().isAssignableFrom(nodeHandler.getClass())) {
          visitorConfigurationCache.put(nodeHandler.getClass(), configuration);
          return Optional.of(configuration);
        }
      }
      
      return Optional.empty();
    }
    
    private Object getLocalPathSegment(NodeHandler nodeHandler, Stack<Context.Frame<Object>> stack) {
      // Searches from the newest frame, which is the current node, toward the root, and throws if
      // the handler accepts no path segment on the stack.
      for (int i = stack.size() - 1; i >= 0; i--) {
        Object aPathSegment = stack.get(i).getPathSegment();
        if (nodeHandler.isLocalContextPathSegment(aPathSegment)) return aPathSegment;
      }
      throw new RuntimeException("Unable to find local path segment for handler " + nodeHandler.getClass());
    }
  }
  
}
