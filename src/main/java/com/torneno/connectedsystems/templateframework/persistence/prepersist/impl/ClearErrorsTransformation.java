/*
 * Pre-persist step that walks a configuration with a property-state mapper and sets the "#e" entry
 * of each visited node to an empty string list. A visitor does the rewrite, and a context subclass
 * carries the session it needs to cast non-dictionary nodes.
 */
package com.torneno.connectedsystems.templateframework.persistence.prepersist.impl;

import com.torneno.connectedsystems.templateframework.persistence.prepersist.PrePersistConfigurationTransformation;
import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.GenericVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.UntrimmableContext;
import com.torneno.connectedsystems.templateframework.transformations.visitor.VisitorConfiguration;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.handler.PropertyStateHandler;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.Arrays;

/**
 * Clears the errors stored under #e in a connected system configuration before it is persisted.
 */
public class ClearErrorsTransformation implements PrePersistConfigurationTransformation {

  private final ValueMapperFactory valueMapperFactory;

  public ClearErrorsTransformation(final ValueMapperFactory valueMapperFactory) {
    this.valueMapperFactory = valueMapperFactory;
  }

  @Override
  public Value<Dictionary> transform(Value<Dictionary> configurationDescriptor, Session session) {
    // The mapper comes from the factory on each call rather than being cached in a field.
    Mapper<Object, Context<Object>> mapper = valueMapperFactory.createPropertyStateMapper(false);
    // The configuration pairs the handler class with the session-carrying context and the clearing
    // visitor. The visitor's context type must match the context given here.
    final VisitorConfiguration visitorConfiguration = new VisitorConfiguration(
        PropertyStateHandler.class,
        new UntrimmableSessionAwareContext(session),
        new ErrorClearingVisitor()
    );
    // The result is cast back to a dictionary value, relying on the mapper returning the same kind
    // of value it was given.
    return (Value<Dictionary>) mapper.transform(configurationDescriptor, Arrays.asList(visitorConfiguration));
  }

  private static final class ErrorClearingVisitor
      implements GenericVisitor<Object, UntrimmableSessionAwareContext> {

    @Override
    public Object visitBefore(final Object node, final UntrimmableSessionAwareContext context) {
      final Dictionary nodeAsDictionary;
      if (node instanceof Dictionary) {
        nodeAsDictionary = (Dictionary)node;
      } else {
        // A node that is not already a Dictionary is wrapped as a Value and cast to DICTIONARY
        // using the session from the context. This is why the context must hold a session.
        nodeAsDictionary = (Dictionary) Type.DICTIONARY.cast(Value.valueOf(context.getSession(), node), context.getSession()).getValue();
      }

      // Replaces "#e" with a zero-length string list and returns what set returns, so any earlier
      // errors on the node are dropped.
      return nodeAsDictionary.set("#e", Type.LIST_OF_STRING.valueOf(new String[0]));
    }

    @Override
    public Object visitAfter(final Object node, final UntrimmableSessionAwareContext context) {
      // Nothing to do after children are visited, so the node passes through.
      return node;
    }
  }

  /**
   * Subclass of UntrimmableContext whose only addition is the session the visitor uses for type
   * casts.
   */
  private static final class UntrimmableSessionAwareContext extends UntrimmableContext<Object> {
    private final Session session;

    private UntrimmableSessionAwareContext(final Session session) {
      this.session = session;
    }

    public Session getSession() {
      return session;
    }
  }

}
