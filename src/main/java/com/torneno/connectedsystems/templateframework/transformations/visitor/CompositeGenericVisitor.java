package com.torneno.connectedsystems.templateframework.transformations.visitor;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link GenericVisitor} applies a list of {@link GenericVisitor}s to each node:
 * in order for visitBefore, and in reverse order for visitAfter.
 */
public class CompositeGenericVisitor<T, U extends Context<T>> implements GenericVisitor<T, U> {

    private final List<GenericVisitor<T, U>> visitorList;

    public CompositeGenericVisitor(List<GenericVisitor<T, U>> visitors) {
        // The list is copied, so later changes to the caller's list do not change which visitors
        // run.
        visitorList = new ArrayList<>(visitors);
    }

    @Override
    public Object visitBefore(Object node, U context) {
        for (GenericVisitor<T, U> v : visitorList) {
            // Each visitor receives the previous visitor's output, so list order matters.
            node = v.visitBefore(node, context);
        }
        return node;
    }

    @Override
    public Object visitAfter(Object node, U context) {
        // Visitors run in reverse, so the first visitor's visitAfter runs last and the calls nest
        // like brackets around visitBefore.
        for (int i = visitorList.size() - 1; i >= 0; i--) {
            node = visitorList.get(i).visitAfter(node, context);
        }
        return node;
    }
}
