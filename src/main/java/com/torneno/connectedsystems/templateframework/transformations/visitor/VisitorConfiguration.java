package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.NodeHandler;

import java.util.Arrays;
import java.util.List;

/**
 * An entry holding a Visitor and its associated context, as well as an optional handler.
 * <br>
 * NOTE: Handler classes are necessary in cases where new Values or Objects need to be created
 * temporarily for the State/Value that this visitor is trying to visit. The handler object is 
 * instantiated to house these raw values so that they can still be visited by the visitors. 
 */
public class VisitorConfiguration<T, U extends Context<T>> {

  /**
   * The composite of all visitors given to this configuration.
  */
  private final GenericVisitor<T,U> visitor;

  /**
   * Specifies the class to instantiate a handler for
  */
  private final Class<? extends NodeHandler<T,U>> handlerClass;

  /**
   * The context passed down as the visitor traverses the Value or State
  */
  private final U context;

  public VisitorConfiguration(Class<? extends NodeHandler<T, U>> handlerClass, U context,
      GenericVisitor<T,U>... visitors) {
    // Arrays.asList gives a fixed-size list backed by the varargs array.
    this(handlerClass, context, Arrays.asList(visitors));
  }

  public VisitorConfiguration(Class<? extends NodeHandler<T, U>> handlerClass, U context, List<GenericVisitor<T,U>> visitors) {
    this.handlerClass = handlerClass;
    this.context = context;
    // All visitors are combined once into one composite, and getVisitor returns only that
    // composite.
    this.visitor = new CompositeGenericVisitor<>(visitors);
  }

  public GenericVisitor<T,U> getVisitor() {
    return visitor;
  }

  public Class<? extends NodeHandler<T,U>> getHandlerClass() {
    return handlerClass;
  }

  /**
   * The same context instance is returned on every call, so state stored in it is shared by
   * everything using this configuration.
   */
  public U getContext() {
    return context;
  }
}
