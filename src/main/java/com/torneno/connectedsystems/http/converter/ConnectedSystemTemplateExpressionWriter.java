package com.torneno.connectedsystems.http.converter;

import com.torneno.connectedsystems.contracts.ConnectedSystemTemplateDataExpressionWriter;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.AssignOperator;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;

import java.util.Arrays;

public class ConnectedSystemTemplateExpressionWriter {
  private final ConnectedSystemTemplateDataExpressionWriter templateDataExpressionWriter;

  private static final String DATA = "data";
  private static final String PLUGIN_ID = "pluginId";

  public ConnectedSystemTemplateExpressionWriter(ConnectedSystemTemplateDataExpressionWriter templateDataExpressionWriter) {
    this.templateDataExpressionWriter = templateDataExpressionWriter;
  }

  /**
   * Generates the expression that is ran during template execution for an integration
   *
   * @param parameters          The parameters specified in the Parameters tab of the integration
   * @param pluginId            The unique key of the integration
   * @param connectedSystemUuid The unique identifier for the integration's connected system
   * @param isWrite             Indicates if integration should use 'Write' or 'Read' execution mode
   * @param metadata            The metadata passed along with the execution expression
   * @return The expression to executed during template execution
   */
  public String toExpression(
      Dictionary parameters,
      String pluginId,
      String connectedSystemUuid,
      boolean isWrite,
      Value<Dictionary> metadata
  ) {
    // Keys are written into the argument list in the order they are appended here.
    ExecutionExpressionBuilder expressionBuilder = new ConnectedSystemTemplateIntegrationExpressionBuilder();
    expressionBuilder
        .append(ExpressionWritingConstants.METADATA, metadata)
        .append(PLUGIN_ID, Type.STRING.valueOf(pluginId))
        .append("connectedSystemUuid", Type.STRING.valueOf(connectedSystemUuid));

    // Only write mode gets success and error callbacks; read mode omits both keys.
    if (isWrite) {
      expressionBuilder.append("onSuccess", OutboundIntegrationExpressionUtils.ON_SUCCESS_BINDING)
          .append("onError", OutboundIntegrationExpressionUtils.ON_ERROR_BINDING);
    }

    String dataExecutionExpression;
    // A null parameters dictionary is treated as empty, so the conversion below still produces a
    // data expression.
    if (parameters == null) {
      parameters = (Dictionary) Dictionary.empty().getValue();
    }

    // Any failure in converting, writing or parsing the data expression, including an assignment
    // found by the tree check, replaces it with an expression that raises an error when run,
    // instead of failing here.
    try {
      TypedValue typedValue = (TypedValue) API.coreToTypedValue(TalsatraTypeLong.DICTIONARY, parameters);
      Value configurationDescriptor = API.typedValueToValue(typedValue);
      dataExecutionExpression = templateDataExpressionWriter.toExpression(configurationDescriptor);

      // Parsing only checks the text; the unparsed string is what gets appended.
      Parse parsedExpression = ParseFactory.create(dataExecutionExpression);
      recurseOverParseTrees(parsedExpression.getParseTree());
    } catch (RuntimeException | ScriptException e) {
      dataExecutionExpression = "fn!error(\"Invalid expression.\")";
    }

    // The service invoker is applied first, so the override function ends up outermost.
    expressionBuilder.append(DATA, Type.EXPRESSION.valueOf(dataExecutionExpression));

    // @formatter:off
    return ExpressionWrapper.using(expressionBuilder)
        .wrapInServiceInvokerFunc()
        .wrapInOverrideFunc()
    .get();
    // @formatter:on
  }
  
  /**
   * Rejects data expressions containing an assignment, descending into the indices of list lookups.
   */
  private void recurseOverParseTrees(Tree parseTree) {
    // Only this node and, for list lookups, their index nodes are examined.
    if (parseTree instanceof AssignOperator) {
      throw new IllegalStateException("AssignOperator is an invalid node for an expression");
    }
    if (parseTree instanceof ListAtIndices) {
      Tree[] indices = parseTree.getBody();
      Arrays.stream(indices).forEach(this::recurseOverParseTrees);
    }
  }
}
