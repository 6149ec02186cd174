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
 * The default mapper doesn't know how to handle talsatra types such as Value<>. This class has factory methods which create mappers
 * capable of handling these types.
 * 
 * @see Mapper#defaultMapper() 
 */
public class ValueMapperFactory {
  
  /**
   * 
   * @return a Mapper configured for Values which you can give a context and visitor when invoking transform().
   */
  public <U extends Context<Object>> Mapper<Object, U> createValueMapper() {
    // By default, the AbstractTalsatraMapHandler converts to dictionaries.
    return createValueMapper(true);
  }
  
  /**
   * 
   * @param convertToDictionaries passed on to AbstractTalsatraMapHandler
   * @return a Mapper configured for Values which you can give a context and visitor when invoking transform().
   */
  public <U extends Context<Object>> Mapper<Object, U> createValueMapper(boolean convertToDictionaries) {
    // There is no PropertyStateHandler here, so PropertyState nodes go to any of these handlers
    // that claim them, or else to the default handler.
    List<NodeHandler> handlers = Arrays.asList(
      new ValueHandler(),
      new AbstractTalsatraMapHandler(convertToDictionaries),
      new ArrayHandler()
    );
    
    // With true, a node whose handler changes in visitBefore is handled directly by the new
    // handler, without its visitor.
    return new Mapper(handlers, true);
  }

  /**
   * This mapper supports PropertyState
   * @param revisitOnVisitBeforeMutation whether a node whose handler changes in visitBefore is handled by the new handler directly
   * @return a Mapper configured for Values and PropertyStates
   */
  public <U extends Context<Object>> Mapper<Object, U> createPropertyStateMapper(boolean revisitOnVisitBeforeMutation) {
    // This uses the same order as the Value mapper, with PropertyStateHandler placed ahead of the
    // map handler, which always converts to dictionaries.
    List<NodeHandler> handlers = Arrays.asList(
      new ValueHandler(),
      new PropertyStateHandler(),
      new AbstractTalsatraMapHandler(true),
      new ArrayHandler()
    );
    // The caller chooses whether a node whose handler changes in visitBefore is handled directly
    // or passed through the mapper again.
    return new Mapper<>(handlers, revisitOnVisitBeforeMutation);
  }
  
}
