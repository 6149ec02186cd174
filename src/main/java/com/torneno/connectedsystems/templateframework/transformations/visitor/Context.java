package com.torneno.connectedsystems.templateframework.transformations.visitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * The context used by {@link GenericVisitor}.
 * The context tracks the path of the Object being traversed.
 * For a Map node the path segment is the string key name, eg "someKey".
 * For a List node the path segment is the 0-based index, eg 0.
 * For the root state the path segment is null.
 * The trimmedNodePaths can be used to remove a given path from the transformed state during traversal.
 */
public class Context<T> {

    private static final String PATH_DELIMITER = "/";
    private final Stack<Frame<T>> stack;
    /**
     * These are paths built from stack segments joined by "/". The root segment renders as "null",
     * so root, "a", 0 gives "null/a/0".
     */
    private final Set<String> trimmedNodePaths = new HashSet<>();
    /**
     * This is free-form storage for one traversal. Subclasses keep their typed values here under
     * fixed keys.
     */
    private final Map<String, Object> data = new HashMap<>();

    public Context() {
        this.stack = new Stack<>();
    }

    /**
     * Push val onto the traversing context stack.
     * @param val the node value
     * @param path the path segment for `val`
     */
    public void push(T val, Object path) {
        Frame<T> frame = new Frame<>(val, path);
        this.stack.push(frame);
    }

    /**
     * Pop the last value off of the traversing context stack.
     * @return the pair popped off the stack.
     */
    public Frame<T> pop() {
        return this.stack.pop();
    }

    /**
     * @return a copy of the traversing context stack.
     */
    public Stack<Frame<T>> getStack() {
        // return a copy rather than the internal stack
        Stack<Frame<T>> copy = new Stack<>();
        // Only the stack is new. The Frame objects are shared with the internal stack.
        copy.addAll(stack);
        return copy;
    }

    /**
     * Records the full path of the node currently on top of the stack, so that node is removed.
     */
    public void trim() {
        trimmedNodePaths.add(getStackAsPath());
    }

    private String getStackAsPath() {
        // Objects.toString makes a null root segment "null". A list index 0 and a map key "0" give
        // the same path.
        return stack.stream()
                .map(f -> Objects.toString(f.getPathSegment()))
                .collect(Collectors.joining(PATH_DELIMITER));
    }

    public boolean shouldTrimNode(final Object pathSegment) {
        // Checks a child of the current top before it is pushed. pathSegment must be non-null
        // because toString is called on it.
        String path = getStackAsPath() + PATH_DELIMITER + pathSegment.toString();
        return trimmedNodePaths.contains(path);
    }

    public boolean shouldTrimNode() {
        return trimmedNodePaths.contains(getStackAsPath());
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public static class Frame<T> {
        T object;

        Object pathSegment;

        public Frame(T object, Object pathSegment) {
            this.object = object;
            this.pathSegment = pathSegment;
        }

        public T getObject() {
            return object;
        }

        public Object getPathSegment() {
            return pathSegment;
        }
    }

}
