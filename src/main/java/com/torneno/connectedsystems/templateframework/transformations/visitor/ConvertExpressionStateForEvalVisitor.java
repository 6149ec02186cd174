package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.templateframework.functions.ConnectedSystemConvertEvaluatedConfigDescriptorToUIFormFunction;
import com.torneno.connectedsystems.templateframework.transformations.UIForm;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.string.Strings;

import java.util.Stack;

/**
 * A visitor that identifies EXPRESSION states and converts them for eval. It does so by converting the
 * state's "#v" expression into an expression of the form:
 *
 * <code>
 * FN_ID(state: &lt;expression&gt;, expectedType: "&lt;type&gt;", allTypes: local!types)
 * </code>
 *
 * The expected type is derived from the parent node: if the path segment is a String, the field's type is looked
 * up in the properties of the parent's LocalType in local!types. If the path segment is a Number, the list item
 * type of the parent is used.
 */
public class ConvertExpressionStateForEvalVisitor extends AbstractFilteredGenericVisitor<AbstractTalsatraMap, ExpressionStateConversionContext> {

    /**
     * For example, a "#v" of "1 + 1" with expected type X becomes FN_ID(state: 1 + 1,
     * expectedType: "X", allTypes: local!types).
     */
    public static final String EXPRESSION_FORMAT = ConnectedSystemConvertEvaluatedConfigDescriptorToUIFormFunction.FN_ID +
            "(state: %s, expectedType: \"%s\", allTypes: local!types)";

    @Override
    protected boolean shouldVisit(final Object node, final ExpressionStateConversionContext context) {
        // Only maps whose UIForm type is EXPRESSION are rewritten. All other nodes pass through
        // unchanged.
        return node instanceof AbstractTalsatraMap
                && TypeReference.from(SystemType.EXPRESSION).equals(UIForm.getType((AbstractTalsatraMap)node));
    }

    @Override
    protected Object visitBeforeInternal(final Object node, final ExpressionStateConversionContext context) {
        AbstractTalsatraMap nodeAsMap = (AbstractTalsatraMap) node;

        Stack<Context.Frame<AbstractTalsatraMap>> stack = context.getStack();

        Object pathSegment = stack.peek().getPathSegment();
        // The node cannot be the root. The stack needs at least two frames, and the root's null
        // segment would be rejected below anyway.
        AbstractTalsatraMap parent = stack.get(stack.size() - 2).getObject();
        TypeReference parentType = UIForm.getType(parent);

        String expectedType;
        if (pathSegment instanceof String) {
            expectedType = getExpectedTypeForLocalTypeField(context, (String) pathSegment, parentType);
        } else if (pathSegment instanceof Number) {
            expectedType = parentType.getListItemType().toString();
        } else {
            String pathSegmentClassName = pathSegment == null ? null : pathSegment.getClass().getCanonicalName();
            throw new RuntimeException("Unexpected path segment type. Expected Number or String but found " + pathSegmentClassName);
        }

        // "#v" must hold a String. A null or empty expression is written as the literal null, so
        // the generated call stays well-formed.
        String stateExpression = (String) nodeAsMap.get("#v").getValue();
        return Type.EXPRESSION.valueOf(String.format(EXPRESSION_FORMAT, Strings.isNullOrEmpty(stateExpression)? "null" : stateExpression, expectedType));
    }

    private String getExpectedTypeForLocalTypeField(final ExpressionStateConversionContext context, final String pathSegment, final TypeReference parentType) {
        String fieldName = pathSegment;
        Value types = context.getTypes();
        Session session = context.getSession();

        Value[] propertiesPath = new Value[2];
        // Selects types[<parent type name>]["properties"], which is the list of field definitions
        // for the parent LocalType.
        propertiesPath[0] = Type.STRING.valueOf(parentType.getUnqualifiedTypeName());
        propertiesPath[1] = Type.STRING.valueOf("properties");

        Dictionary[] parentPropertyDefinitions = Type.LIST_OF_DICTIONARY.cast(types.select(propertiesPath, session), session).getValue();

        for (Dictionary propertyDefinition : parentPropertyDefinitions) {
            String key = (String) propertyDefinition.getDevariantValue("key").getValue();
            if (fieldName.equals(key)) {
                return (String) propertyDefinition.getDevariantValue("type").getValue();
            }
        }
        // A field missing from the LocalType definition should already have been trimmed. This
        // fails rather than guess a type.
        throw new RuntimeException("Untrimmed state found for LocalType in an integration. LocalType name: " + parentType.toString());
    }

    @Override
    protected Object visitAfterInternal(final Object node, final ExpressionStateConversionContext context) {
        // Everything happens in visitBefore, so nodes pass through here untouched.
        return node;
    }
}
