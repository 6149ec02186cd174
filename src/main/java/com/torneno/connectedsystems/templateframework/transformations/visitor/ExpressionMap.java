package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Expression;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Stores expression strings by numeric id and hands out {@link Expression} tokens that refer to them.
 */
public class ExpressionMap {

    private static final String EMPTY_EXPRESSION = "";
    /**
     * Ids start at 0 and rise by one per stored expression. Storing the same string twice gives
     * two ids.
     */
    private Map<Integer, String> idToExpressionMap = Maps.newHashMap();
    private int currentId = 0;


    public Expression putExpression(String expression) {

        // null and "" share the empty token and are never stored, so get returns "" for both.
        if (expression == null || EMPTY_EXPRESSION.equals(expression)) {
            return Expression.emptyExpression();
        }

        this.idToExpressionMap.put(currentId, expression);
        return Expression.create(currentId++);
    }

    public String get (Expression expression) {
        // don't do a map lookup in the case this is an "empty" token
        if (expression == Expression.emptyExpression()) {
            return EMPTY_EXPRESSION;
        }
        int id = expression.getId();
        // An id this map never handed out throws instead of returning null.
        if (!this.idToExpressionMap.containsKey(id)) {
            throw new IllegalStateException("There is no corresponding expression for id: " + id);
        }

        return expression.isEmpty() ? EMPTY_EXPRESSION : this.idToExpressionMap.get(id);
    }
}
