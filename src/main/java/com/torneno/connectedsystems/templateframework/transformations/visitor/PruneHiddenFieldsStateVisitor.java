package com.torneno.connectedsystems.templateframework.transformations.visitor;

import java.util.Set;

/**
 * Visitor that specifically operates on the Dictionary values that back the PropertyState generated
 * for a node. This visitor is responsible for looking at nodes representing object properties, and trimming
 * out any properties that have been marked as hidden.
 */
public class PruneHiddenFieldsStateVisitor extends AbstractFilteredVisitor<Object> {

  /**
   * Only visits nodes keyed by a property name, skipping metadata keys that start with "#".
   */
  @Override
  protected boolean shouldVisit(Object node, Context<Object> context) {
    // Stack.peek throws EmptyStackException if no frame has been pushed.
    Object pathSegment = context.getStack().peek().getPathSegment();
    boolean isPropertyKey = pathSegment instanceof String && !((String) pathSegment).startsWith("#");
    return isPropertyKey;
  }

  @Override
  protected Object visitBeforeInternal(Object node, Context<Object> context) {
    // MarkHiddenFieldsOfTypesVisitor writes this set. It is null when no hidden-field type was
    // marked, and then nothing is pruned.
    final Set<String> hiddenFieldKeys = (Set<String>) context.get(MarkHiddenFieldsOfTypesVisitor.FIELDS_TO_TRIM_KEY);
    final String pathSegment = (String) context.getStack().peek().getPathSegment();

    if (hiddenFieldKeys != null && hiddenFieldKeys.contains(pathSegment)) {
      // The node is flagged in the context and also replaced by null.
      context.trim();
      return null;
    }
    return node;
  }

  @Override
  protected Object visitAfterInternal(Object node, Context<Object> context) {
    return node;
  }
}
