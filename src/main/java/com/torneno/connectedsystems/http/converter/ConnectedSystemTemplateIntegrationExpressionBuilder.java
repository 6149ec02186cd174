/*
 * Supplies an ExecutionExpressionBuilder with no custom type converters and no wrapping rules, so
 * appended values are written by the default conversion.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ConnectedSystemTemplateIntegrationExpressionBuilder extends ExecutionExpressionBuilder {
  @Override
  public Map<Type, ExpressionWriter> getCustomConverters() {
    return ImmutableMap.of();
  }

  @Override
  public Map<Type, String> getWrappingRules() {
    return ImmutableMap.of();
  }
}
