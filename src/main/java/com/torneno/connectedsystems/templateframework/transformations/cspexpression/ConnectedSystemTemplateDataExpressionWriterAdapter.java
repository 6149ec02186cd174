/*
 * Turns a configuration descriptor value into an expression string for the connected-system
 * template contract. Unless the skip-stored-form toggle is on and the value is a dictionary with
 * both "types" and "state", the whole value is converted directly by
 * ValueExpressionConverterService. Otherwise the descriptor is first rewritten by
 * ExpressionRewritingTransformer, and "types" and "state" are converted separately. They are
 * joined into fn!with(local!types:T, { types: local!types, state: S}), which binds types once as a
 * local and returns both entries.
 */
package com.torneno.connectedsystems.templateframework.transformations.cspexpression;

import com.torneno.connectedsystems.contracts.ConnectedSystemTemplateDataExpressionWriter;
import com.torneno.connectedsystems.contracts.ValueExpressionConverterService;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ConnectedSystemTemplateDataExpressionWriterAdapter implements ConnectedSystemTemplateDataExpressionWriter {

  private ConnectedSystemFeatureToggles connectedSystemFeatureToggles;
  private ValueExpressionConverterService valueExpressionConverterService;

  public ConnectedSystemTemplateDataExpressionWriterAdapter(ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
      ValueExpressionConverterService valueExpressionConverterService) {
    this.connectedSystemFeatureToggles = connectedSystemFeatureToggles;
    this.valueExpressionConverterService = valueExpressionConverterService;
  }

  @Override
  public String toExpression (Value configurationDescriptor) {
    // The || chain short-circuits, so the Dictionary casts in
    // dictionaryDoesNotContainStateAndTypesKey run only after the value is known to be a
    // dictionary.
    if (!connectedSystemFeatureToggles.isSkipStoredFormTransformationEnabled() ||
        !Type.isType(configurationDescriptor.getType(), Type.DICTIONARY) || dictionaryDoesNotContainStateAndTypesKey(configurationDescriptor)) {
      return valueExpressionConverterService.valueToExecutionExpr(configurationDescriptor);
    }

    ExpressionRewritingTransformer expressionRewritingTransformer = new ExpressionRewritingTransformer();
    // The rewrite runs before the split, so the state expression is built from the rewritten
    // descriptor.
    Value transformedConfigurationDescriptor = expressionRewritingTransformer.apply(configurationDescriptor);

    StringBuilder stringBuilder = new StringBuilder();

    Dictionary configurationDescriptorDictionary = (Dictionary) transformedConfigurationDescriptor.getValue();

    Value types = (Value) configurationDescriptorDictionary.get("types");
    String typesAsExpression = valueExpressionConverterService.valueToExecutionExpr(types);
    Value state = (Value) configurationDescriptorDictionary.get("state");
    String stateAsExpression = valueExpressionConverterService.valueToExecutionExpr(state);

    // With T the types expression and S the state expression, the result is
    // "fn!with(local!types:T, { types: local!types, state: S})".
    stringBuilder.append("fn!with(local!").append("types").append(":").append(typesAsExpression)
        .append(", { ").append("types").append(": local!").append("types").append(", ")
        .append("state").append(": ").append(stateAsExpression).append("})");

    String expression = stringBuilder.toString();

    return expression;
  }

  /**
   * True when either key is missing, which sends the descriptor down the plain conversion path.
   */
  private boolean dictionaryDoesNotContainStateAndTypesKey(Value configurationDescriptor) {
    return !((Dictionary) configurationDescriptor.getValue()).containsKey("types")
        || !((Dictionary) configurationDescriptor.getValue()).containsKey("state");
  }

}
