/*
 * Combines Visitor<Object> instances into one by feeding each visitor's returned node to the next,
 * in argument order before children and in reverse order after, so the visitors nest like
 * brackets.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CompositeVisitor implements Visitor<Object> {

    private final List<Visitor<Object>> visitorList;
    private final List<Visitor<Object>> reversedVisitorList;

    public CompositeVisitor(final Visitor<Object>... visitors) {
        // Arrays.asList gives a fixed-size list over the varargs array; with no arguments both
        // lists are empty and each node is returned unchanged.
        this.visitorList = Arrays.asList(visitors);

        this.reversedVisitorList = new ArrayList<>(visitorList);
        Collections.reverse(reversedVisitorList);
    }

    @Override
    public Object visitBefore(Object node, Context<Object> context) {
        for (Visitor<Object> v : visitorList) {
            node = v.visitBefore(node, context);
        }
        return node;
    }

    @Override
    public Object visitAfter(Object node, Context<Object> context) {
        for (Visitor<Object> v : reversedVisitorList) {
            node = v.visitAfter(node, context);
        }
        return node;
    }
}
