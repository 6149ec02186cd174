package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.portable.ConvertToTalsatraExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * <p>Builds the argument list of the expression that runs during template execution, as key:value pairs
 * added by this class with a append() method.</p>
 */
public abstract class ExecutionExpressionBuilder {
  /**
   * Accumulates "key:value," segments in append order; build() does not clear it, so more appends
   * after a build extend the same text.
   */
  private StringBuilder delegate = new StringBuilder();

  /**
   * With nothing appended the result is an empty string.
   */
  public String build() {
    // replaceAll removes the trailing comma and any whitespace after it
    return delegate.toString().replaceAll(",\\s*$", "");
  }

  public ExecutionExpressionBuilder append(String key, Value objectValue) {
    String outputStr = formatKeyAndObjectValueWithComma(key, objectValue);
    delegate.append(outputStr);
    return this;
  }

  private String formatKeyAndObjectValueWithComma(String key, Value value) {
    // Null or null-valued entries are written as an empty string literal, e.g. key "a" with null
    // gives a:"",.
    String stringValue = value != null && !value.isNull() ? convertToTalsatraExpression(value) : "\"\"";
    return key+":"+stringValue+",";
  }

  private String convertToTalsatraExpression(Value value) {
    // A fresh top-level script context is built for every value converted.
    TalsatraScriptContext scriptContext = TalsatraScriptContextBuilder.init().buildTop();

    // This outputs the Talsatra expression string that the runtime system executes; 455 is the printer flag mask
    return ConvertToTalsatraExpression.ofWithTypeToWrapperRuleMapping(
        value,
        455,
        getWrappingRules(),
        getCustomConverters(),
        null,
        scriptContext
    );
  }

  /**
   * An overriding function called during ConvertToTalsatraExpression operation
   * <p>Supplies the builder with custom overrides for how to write out the output based on the type of {@link Value} provided</p>
   *
   * @return a map of type to expression writer that defines how a value of the type should be written out
   */
  public abstract Map<Type, ExpressionWriter> getCustomConverters();

  /**
   * An overriding function called during ConvertToTalsatraExpression operation
   * Supplies the builder with custom overrides on whether or not to wrap the type
   * @return a map of type to wrapper functions that tells how to wrap the input in a given function
   */
  public abstract Map<Type, String> getWrappingRules();
}
