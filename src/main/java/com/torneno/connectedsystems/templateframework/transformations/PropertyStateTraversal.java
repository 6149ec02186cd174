/*
 * Walks a PropertyState tree in pre-order with an explicit stack, calling the visitor on each node
 * with its full path from "root". List states are expanded by index and local-type states by map
 * key, while system-type states are leaves. Children are pushed in reverse, so they are popped and
 * visited in ascending index or key-set order.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiConsumer;

/**
 * Traversal of a PropertyState tree
 */
public final class PropertyStateTraversal {
    private PropertyStateTraversal() {}

    /**
     * Visits every property state depth-first, in order, using an explicit stack
     */
    public static void traverse(PropertyState rootPropertyState, BiConsumer<PropertyState, PropertyPath> visitor) {
        // An explicit stack keeps the depth of the walk off the Java call stack.
        Stack<TraversalFrame> stack = new Stack<>();
        PropertyPath rootPath = new PropertyPath("root");
        stack.push(frame(rootPropertyState, rootPath));
        while (!stack.empty()) {
            TraversalFrame frame = stack.pop();
            PropertyState propertyState = frame.state;
            PropertyPath path = frame.path;
            TypeReference typeRef = propertyState.getType();
            // The visitor runs before the children are pushed, so a parent is always seen before
            // its descendants.
            visitor.accept(propertyState, path);
            if (typeRef.isListType()) {
                List<Object> list = propertyState.getValue();
                // Pushing from the last index down makes index 0 pop first. For example, a
                // three-item list pushes 2, 1, 0 and visits the paths ending in 0, 1, 2 in that
                // order.
                for (int i = list.size() - 1; i >= 0; i--) {
                    PropertyPath indexPath = path.addSegment(i);
                    // The child is looked up with a one-segment path relative to this state, while
                    // indexPath carries the full path handed to the visitor.
                    PropertyState itemState = propertyState.getPropertyStateAtPath(new PropertyPath(i));
                    stack.push(frame(itemState, indexPath));
                }
            } else if (typeRef.isLocalType()) {
                Map<String, Object> map = propertyState.getValue();
                // Keys are copied to an array so they can be walked backwards; the visit order
                // follows the map's key-set iteration order.
                Object[] keys = map.keySet().toArray();
                for (int i = keys.length - 1; i >= 0; i--) {
                    String key = (String) keys[i];
                    PropertyPath newPath = path.addSegment(key);
                    PropertyState subPropertyState = propertyState.getPropertyStateAtPath(new PropertyPath(key));
                    stack.push(frame(subPropertyState, newPath));
                }
            } else if (typeRef.isSystemType()) {
                // NO OP
            }
        }
    }

    private static TraversalFrame frame(PropertyState state, PropertyPath path) {
        return new TraversalFrame(state, path);
    }

    private static class TraversalFrame {

        public final PropertyPath path;
        public final PropertyState state;

        public TraversalFrame(PropertyState state, PropertyPath path) {
            this.path = path;
            this.state = state;
        }
    }

}
