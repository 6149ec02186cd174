package com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.NodeHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.AbstractTalsatraMapHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.ArrayHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.PropertyStateHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.ValueHandler;

import java.util.Arrays;
import java.util.List;

/**
 * This factory is a version of the ValueMapperFactory reserved solely for UIForms.
 * The Mapper it creates sends nodes whose handler changes in visitBefore through the mapper again instead of revisiting them.
 */
public class UIFormConfigurationMapperFactory {
  
  /*
   *
   * @return a Mapper configured for UIForms which you can give a context and visitor when invoking transform().
   */

  public <T, U extends Context<T>> Mapper<T, U> getMapper() {
    // Order matters. When several handlers are candidates for a class, the first whose
    // canHandleNode accepts a node wins.
    List<NodeHandler> handlers = Arrays.asList(
      new ValueHandler(),
      new PropertyStateHandler(),
      new AbstractTalsatraMapHandler(true),
      new ArrayHandler()
    );
    
    // With false, a node whose handler changes in visitBefore is passed through handleNode again,
    // so the new handler's visitor also runs.
    return new Mapper<T, U>(handlers, false);
  }
}
