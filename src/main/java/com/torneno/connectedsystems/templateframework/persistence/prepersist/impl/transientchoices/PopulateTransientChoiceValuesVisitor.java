/*
 * Collects, while property state is walked, the choice values that each transient property
 * actually holds. The constructor indexes the given descriptors by parent type reference and then
 * by property key. For each node, visitBefore checks whether it sits under a string key of a
 * dictionary whose "#t" names an indexed type, and if that key matches a descriptor, adds the
 * node's "#v" string to that descriptor's choice set. The descriptors are the caller's own
 * objects, so the caller reads the filled sets after the walk; nodes are never changed.
 */
package com.torneno.connectedsystems.templateframework.persistence.prepersist.impl.transientchoices;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.GenericVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.UntrimmableContext;
import com.torneno.core.data.Dictionary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Generates a list of values for each transient property (i.e. property descriptor)
 * matching the descriptors supplied at construction-time by visiting each property state
 * and recording uniques choice values in the associated transient property pruning descriptors.
 */
public class PopulateTransientChoiceValuesVisitor implements GenericVisitor<Object, UntrimmableContext<Object>> {

  /**
   * Two-level index: parent type reference to property key to descriptor; if two descriptors share
   * type and key, the later one replaces the earlier.
   */
  private final Map<String, Map<String, TransientPropertyPruningDescriptor>> indexedPropertyDescriptors;

  public PopulateTransientChoiceValuesVisitor(List<TransientPropertyPruningDescriptor> transientPropertyPruningDescriptors) {
    indexedPropertyDescriptors = new HashMap<>();
    for (TransientPropertyPruningDescriptor transientPropertyPruningDescriptor : transientPropertyPruningDescriptors) {
      Map<String, TransientPropertyPruningDescriptor> propertiesForType =
              indexedPropertyDescriptors.computeIfAbsent(transientPropertyPruningDescriptor.getTypeName(), k -> new HashMap<>());
      propertiesForType.put(transientPropertyPruningDescriptor.getKey(), transientPropertyPruningDescriptor);
    }
  }

  @Override
  public Object visitBefore(Object node, UntrimmableContext<Object> context) {
    Stack<Context.Frame<Object>> stack = context.getStack();
    // At least two frames are needed, the current node and its parent, so the root node is
    // skipped.
    if (stack.size() > 1) {
      Context.Frame<Object> currentFrame = stack.get(stack.size() - 1);
      Object pathSegment = currentFrame.getPathSegment();

      // Only string segments are property keys; non-string segments such as list positions are
      // ignored.
      if (pathSegment instanceof String) {
        Dictionary parentPropertyState = (Dictionary) stack.get(stack.size() - 2).getObject();
        // The lookup only matches when the parent's "#t" equals a descriptor type name, which the
        // transformation builds as "#/types/<name>".
        String parentType = (String) parentPropertyState.getDevariantValue("#t").getValue();
        if (indexedPropertyDescriptors.containsKey(parentType)) {
          TransientPropertyPruningDescriptor propertyDescriptor = indexedPropertyDescriptors.get(parentType).get(pathSegment);
          if (propertyDescriptor != null) {
            Dictionary nodeAsDictionary = (Dictionary) node;
            String choiceValue = (String) nodeAsDictionary.getDevariantValue("#v").getValue();
            // Choices form a set, so the same value seen on many nodes is stored once.
            propertyDescriptor.getChoices().add(choiceValue);
          }
        }
      }
    }
    // The node is returned unchanged; this visitor only records values.
    return node;
  }

  @Override
  public Object visitAfter(Object node, UntrimmableContext<Object> context) {
    return node;
  }
}
