// Stand-in for the platform: the integration designer's system rules that 005's expression writer
// (HttpExpressionWriter through ExpressionWrapper, OutboundIntegrationNameValueConverter) writes
// into an HTTP integration's expression, as the expression engine holds them:
// - a!integrationdesigner_httpRead_v3(metadata, parameters, sharedParameters, connectedSystemUuid,
//   integrationOutputExpression) runs in a nested rule context (the name 005's
//   GetParentBindingsFunction looks for) and calls the project's read function with the output
//   expression as a parse tree and the bindings of its caller (getparentbindings);
// - a!integrationdesigner_httpWrite_v3 (the same, plus onSuccess and onError, which are not
//   evaluated) runs the write reaction, as the designer's test runs a write;
// - a!integrationdesigner_httpHeader and _httpQueryParameter(name, value, index) make the
//   HttpKeyValuePair the read takes;
// - a!integrationdesigner_errorHandlingOverride(success, error) makes what 005's
//   ErrorOverrideHttpPipelineStep reads: no error where success is true, else the error
//   (an IntegrationError), or the errorCode and errorDetail of an error text.
package com.torneno.core.expr;

import com.torneno.core.Constants;
import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.SpecialFunctionSupplier;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.AssignOperator;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.util.FluentRecord;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class IntegrationDesignerRules {
  private static final String[] INPUTS = {"metadata", "sharedParameters", "parameters", "connectedSystemUuid",
      "integrationOutputExpression"};
  private static final Type[] INPUT_TYPES = {Type.DICTIONARY, Type.DICTIONARY, Type.DICTIONARY, Type.STRING};
  private static final Id HTTP_READ = new Id(Domain.SYS, "integration_httpread_talsatra_internal");
  private static final Id PARENT_BINDINGS = new Id(Domain.SYS, "integrationdesigner_getparentbindings_talsatra_internal");

  private IntegrationDesignerRules() {
  }

  /** The header, query parameter and error handling override rules. */
  public static FunctionSupplier functions() {
    Function keyValuePair = new Function() {
      @Override
      public Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext context) {
        return FluentRecord.create(Type.getType(new QName(Type.SYSTEM_NAMESPACE, "HttpKeyValuePair")))
            .put("name", args[0]).put("value", args.length > 1 ? args[1] : Type.NULL.nullValue()).toValue();
      }
    };
    keyValuePair.setKeywords("name", "value", "index");
    Function override = new Function() {
      @Override
      public Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext context) {
        Value success = Devariant.devariant(args[0]);
        Object error = args.length > 1 ? Devariant.devariant(args[1]).getValue() : null;
        FluentDictionary result = FluentDictionary.create();
        if (success.getType() != Type.BOOLEAN) {
          return result.put("errorCode", "successCriteriaType").toValue();
        } else if (Constants.BOOLEAN_TRUE.equals(success.getValue())) {
          return result.put("error", Type.NULL.nullValue()).toValue();
        } else if (error instanceof Record) {
          return result.put("error", args[1]).toValue();
        }
        return error == null || error instanceof String
            ? result.put("errorCode", "designerOverride").put("errorDetail", Type.STRING.valueOf(error)).toValue()
            : result.put("errorCode", "errorMessageType").toValue();
      }
    };
    override.setKeywords("success", "error");
    return new FunctionSupplier(Map.of(new Id(null, "a!integrationdesigner_httpHeader"), keyValuePair,
        new Id(null, "a!integrationdesigner_httpQueryParameter"), keyValuePair,
        new Id(null, "a!integrationdesigner_errorHandlingOverride"), override));
  }

  /** The read and write rules; the write runs the reaction given. */
  public static SpecialFunctionSupplier httpRules(Supplier<ReactionFunction> httpWrite) {
    return new SpecialFunctionSupplier(Map.of(new Id(null, "a!integrationdesigner_httpRead_v3"), factory("httpread_v3", null),
        new Id(null, "a!integrationdesigner_httpWrite_v3"), factory("httpwrite_v3", httpWrite)));
  }

  private static SpecialFactory factory(String rule, Supplier<ReactionFunction> httpWrite) {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new HttpRule(new TokenText(rule), new Tree[0], rule, httpWrite);
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new HttpRule(source, args.getBody(), rule, httpWrite);
      }
    };
  }

  private static final class HttpRule extends SpecialFunction {
    private static final long serialVersionUID = 1L;
    private final String rule;
    private final transient Supplier<ReactionFunction> httpWrite;

    HttpRule(TokenText source, Tree[] body, String rule, Supplier<ReactionFunction> httpWrite) {
      super(source, body);
      this.rule = rule;
      this.httpWrite = httpWrite;
    }

    @Override
    public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
      Value[] inputs = new Value[INPUTS.length];
      Arrays.fill(inputs, Type.NULL.nullValue());
      for (Tree arg : getBody()) {
        String key = arg instanceof AssignOperator ? ExpressionParser.keyOf(arg.getBody()[0]) : null;
        int i = key == null ? -1 : Arrays.asList(INPUTS).indexOf(key);
        Tree value = arg.getBody().length > 1 ? arg.getBody()[1] : null;
        // {} is written for no output expression and for an empty dictionary
        boolean empty = value instanceof ExpressionParser.ListLiteral && value.getBody().length == 0;
        if (i == INPUTS.length - 1) {
          inputs[i] = empty ? inputs[i] : Type.PARSE_TREE.valueOf(new FreeformRule(source, value));
        } else if (i >= 0) {
          inputs[i] = empty ? FluentDictionary.create().toValue()
              : INPUT_TYPES[i].cast(value.eval(evalPath, context), context.getSession());
        } else if (!"onSuccess".equals(key) && !"onError".equals(key)) {
          throw new ScriptException("Expression evaluation error: invalid keyword arguments for integrationdesigner_" + rule);
        }
      }
      TalsatraScriptContext ruleContext = TalsatraScriptContextBuilder.init().parent(context)
          .name("Rule nestedContext(integrationdesigner_" + rule + ")").build();
      Value parentBindings = FunctionSupplier.find(PARENT_BINDINGS).eval(evalPath, new Value[0], ruleContext);
      if (httpWrite == null) {
        Value[] read = Arrays.copyOf(inputs, INPUTS.length + 1);
        read[INPUTS.length] = parentBindings;
        return FunctionSupplier.find(HTTP_READ).eval(evalPath, read, ruleContext);
      }
      return httpWrite.get().activate(new Value[] {inputs[0], inputs[1], inputs[2],
          Type.LIST_OF_INTEGER.valueOf(new Integer[] {0, 0}), inputs[3], inputs[4], parentBindings,
          FluentDictionary.create().toValue()});
    }
  }
}
