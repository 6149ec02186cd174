/*
 * Holds the one transformation from an evaluated expression to UI form, fixed at construction and
 * returned by toUIForm.
 */
package com.torneno.connectedsystems.templateframework.transformations;

/**
 * Defines transformations for Evaluated Expressions
 */
public class FromEvaluatedExpression {

    private final TransformFromEvaluatedExpressionToUIForm toUIForm;

    public FromEvaluatedExpression(TransformFromEvaluatedExpressionToUIForm transformFromEvaluatedExpressionToUIForm) {
        this.toUIForm = transformFromEvaluatedExpressionToUIForm;
    }

    public TransformFromEvaluatedExpressionToUIForm toUIForm() {
        return toUIForm;
    }
}
