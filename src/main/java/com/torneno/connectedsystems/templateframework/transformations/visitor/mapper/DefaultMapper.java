package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.GenericVisitor;

/**
 * A Mapper whose context is a plain Context; transform creates that context for the caller.
 */
public class DefaultMapper<T> extends Mapper<T, Context<T>> {
  
  /**
   * Each call starts with a new Context, so nothing pushed during one transform carries over into
   * the next.
   */
  public Object transform(T object, GenericVisitor<T, Context<T>> visitor) {
    Context<T> context = new Context<>();
    return transform(object, visitor, context);
  }

}
