/*
 * Puts real values back after a state's children are visited. For an EXPRESSION or DOCUMENT state,
 * the token in node is swapped, through the TokenizerContext, for the content it stands for. The
 * state then takes node as its value, detokenized or not.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Expression;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;

public class DetokenizerVisitor extends PropertyStateVisitor<TokenizerContext> {

    public static final TypeReference EXPRESSION_TYPE = TypeReference.from(SystemType.EXPRESSION);
    public static final TypeReference DOCUMENT_TYPE = TypeReference.from(SystemType.DOCUMENT);

    @Override
    public PropertyState visitAfter(Object node, final PropertyState initialState, final TokenizerContext context) {

        // An EXPRESSION state must carry an Expression token; a null value fails the instanceof
        // check and throws. A null DOCUMENT value skips detokenizing and is stored as null.
        if (EXPRESSION_TYPE.equals(initialState.getType())) {
            if (!(node instanceof Expression)) {
                throw new IllegalStateException("State of type EXPRESSION must have a value of type " + Expression.class.getSimpleName());
            }

            Expression expressionToken = (Expression) node;
            node = context.detokenizeExpression(expressionToken);

        } else if (DOCUMENT_TYPE.equals(initialState.getType()) && node != null) {
            if (!(node instanceof Document)) {
                throw new IllegalStateException("State of type DOCUMENT must have a value of type " + Document.class.getSimpleName());
            }
            Document documentToken = (Document) node;
            node = context.detokenizeDocument(documentToken);
        }

        // Any type besides these two also has node written back as its value, so a value changed
        // during child visiting is kept.
        return initialState.setValue(node);
    }
}
