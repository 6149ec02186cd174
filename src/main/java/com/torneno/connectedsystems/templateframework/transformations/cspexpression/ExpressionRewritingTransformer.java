/*
 * Rewrites a configuration descriptor by passing it through a Mapper with four node handlers, and
 * it is used before the descriptor is split into "types" and "state". The visitor setup names
 * PropertyStateHandler together with a ConvertExpressionStateForEvalVisitor and an
 * ExpressionStateConversionContext. That context is built from the descriptor's own "types" value
 * and the default session. The descriptor must hold a Dictionary, or the cast that reads "types"
 * throws ClassCastException.
 */
package com.torneno.connectedsystems.templateframework.transformations.cspexpression;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.ConvertExpressionStateForEvalVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.ExpressionStateConversionContext;
import com.torneno.connectedsystems.templateframework.transformations.visitor.VisitorConfiguration;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.NodeHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.AbstractTalsatraMapHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.ArrayHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.PropertyStateHandler;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.ValueHandler;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

public class ExpressionRewritingTransformer implements UnaryOperator<Value> {

  @Override
  public Value apply(Value configurationDescriptor) {
    // A new handler list, mapper and visitor are made on each call, so nothing is shared between
    // calls.
    List<NodeHandler> handlers = Arrays.asList(
        new ValueHandler<>(),
        new PropertyStateHandler<>(),
        new AbstractTalsatraMapHandler<>(true),
        new ArrayHandler<>());

    Mapper<Object, Context<Object>> mapper = new Mapper<>(handlers, false);
    // "types" is read from the incoming descriptor before the transform, so the conversion context
    // sees the types as they were given.
    Value types = (Value) ((Dictionary)configurationDescriptor.getValue()).get("types");
    ConvertExpressionStateForEvalVisitor visitor = new ConvertExpressionStateForEvalVisitor();
    VisitorConfiguration visitorConfiguration = new VisitorConfiguration(
        PropertyStateHandler.class,
        new ExpressionStateConversionContext(types, DefaultSession.getDefaultSession()),visitor);

    // The mapper's result is cast back to Value, so the transform must yield a Value for this cast
    // to succeed.
    Value value = (Value) mapper.transform(configurationDescriptor, visitorConfiguration);
    return value;
  }
}
