package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.RpaValueType;
import com.torneno.rpa.conversion.bindings.RpaBindingDeserializer;

import org.apache.log4j.Logger;

/**
 * Transforms any {@link RpaValueType} objects into their corresponding AE Value object.
 * Returns the original object if an exception occurs while trying to parse the RpaValueType into
 * ae value type.
 */
public class TransformRpaValueVisitor extends AbstractFilteredVisitor<Object> {

  private final RpaBindingDeserializer bindingsDeserializer;
  protected static final Logger LOG = Logger.getLogger(TransformRpaValueVisitor.class);

  public TransformRpaValueVisitor(RpaBindingDeserializer bindingsDeserializer) {
    this.bindingsDeserializer = bindingsDeserializer;
  }

  @Override
  protected boolean shouldVisit(Object node, Context<Object> context) {
    return node instanceof RpaValueType;
  }

  @Override
  protected Object visitBeforeInternal(Object node, Context<Object> context) {
    // Any exception is caught and the original node is returned, with a warning logged. Later
    // visitors still see the unconverted RpaValueType.
    try {
      RpaValueType rpaValueType = (RpaValueType) node;
      return bindingsDeserializer.fromJson(rpaValueType.getRpaValue());
    } catch (Exception e) {
      // log and return the original object if we fail
      // to parse the RPA value as an AE value.
      LOG.warn("Failed to transform RpaValueType to AE Value type. Skipping and moving on to next transformer...", e);
      return node;
    }
  }

  @Override
  protected Object visitAfterInternal(Object node, Context<Object> context) {
    return node;
  }

}
