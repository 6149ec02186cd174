// Stand-in for the platform: evaluates an integration's expression for the designer's test, with
// the test's rule inputs bound and the requested diagnostics collected. A write is an expression
// that calls a write (httpWrite) or a reaction.
package com.torneno.integration.evaluate;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expressions;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.bind.TalsatraBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.Diagnostics;
import com.torneno.services.ServiceContext;

import java.util.regex.Pattern;

public class IntegrationExpressionEvaluator {
  private static final Pattern WRITE = Pattern.compile("httpWrite|fv!call\\(|a!connectedsystems_serviceInvoker_v2\\([^)]*isWrite:\\s*true");

  private final ServiceContext serviceContext;
  private final String expression;
  private final TalsatraBindings bindings;
  private final Diagnostics diagnostics;

  public IntegrationExpressionEvaluator(ServiceContext serviceContext, String expression, TalsatraBindings bindings,
      Diagnostics diagnostics) {
    this.serviceContext = serviceContext;
    this.expression = expression;
    this.bindings = bindings;
    this.diagnostics = diagnostics;
  }

  public EvaluatedIntegrationResult evaluate() {
    TalsatraScriptContext context = TalsatraScriptContextBuilder.init()
        .name("integrationdesigner_test")
        .serviceContext(serviceContext)
        .bindings(bindings)
        .diagnostics(diagnostics)
        .build();
    Value result = Expressions.eval(context, EvalPath.init(), expression);
    return new EvaluatedIntegrationResult(result, WRITE.matcher(expression).find());
  }

  public static class EvaluatedIntegrationResult {
    private final Value valueResult;
    private final boolean write;

    public EvaluatedIntegrationResult(Value valueResult, boolean write) {
      this.valueResult = valueResult;
      this.write = write;
    }

    public Value getValueResult() {
      return valueResult;
    }

    public boolean isWrite() {
      return write;
    }
  }
}
