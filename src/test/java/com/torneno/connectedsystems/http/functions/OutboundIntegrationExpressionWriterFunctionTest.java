package com.torneno.connectedsystems.http.functions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.http.converter.OutboundIntegrationExpressionWriter;
import com.torneno.core.data.Record;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** The designer's expression generation for a plug-in write (the HTTP and plug-in reads run from the start: HttpIntegrationRoutesTest). */
class OutboundIntegrationExpressionWriterFunctionTest {
  private static final Type<Record> RULE_DEFINITION = Type.registerRecordType(
      new QName("urn:test:http", "RuleDefinition"), new String[] {"uuid", "name"}, new Type<?>[] {Type.STRING, Type.STRING});
  private static final Type<Record> INTEGRATION = Type.registerRecordType(
      new QName("urn:test:http", "IntegrationDefinition"),
      new String[] {"integrationType", "parameters", "sharedParameters", "connectedSystemUuid", "isWrite", "ruleDefinition",
          "isRequestResponseLoggingEnabled"},
      new Type<?>[] {Type.STRING, Type.VARIANT, Type.VARIANT, Type.STRING, Type.BOOLEAN, RULE_DEFINITION, Type.BOOLEAN});

  private static String generate(String integrationType, boolean isWrite) throws Exception {
    Record ruleDefinition = new Record(RULE_DEFINITION, new Object[] {"rule-uuid-1", "GetOrders"});
    Value<?> parameters = FluentDictionary.create()
        .put("method", Type.STRING.valueOf(isWrite ? "POST" : "GET"))
        .put("relativePath", Type.STRING.valueOf("/orders"))
        .toValue();
    Value<?> sharedParameters = FluentDictionary.create().put("baseUrl", Type.STRING.valueOf("http://localhost:1")).toValue();
    Record integration = new Record(INTEGRATION, new Object[] {integrationType, parameters, sharedParameters, "cs-uuid-1",
        isWrite ? 1 : 0, ruleDefinition, 0});
    OutboundIntegrationExpressionWriterFunction function = new OutboundIntegrationExpressionWriterFunction(
        new OutboundIntegrationExpressionWriter(descriptor -> "{method: \"GET\"}"));
    Value<?> result = function.eval(EvalPath.init(), new Value[] {INTEGRATION.valueOf(integration)},
        TalsatraScriptContextBuilder.init().buildTop());
    return (String) result.getValue();
  }

  @Test
  void pluginWriteIntegrationBecomesAServiceInvokerCall() throws Exception {
    String expression = generate("plugin.[Example]", true);
    assertTrue(expression.contains("a!connectedsystems_serviceInvoker_v2("), expression);
    assertTrue(expression.contains("plugin.[Example]"), expression);
    assertTrue(expression.contains("onSuccess"), expression);
  }
}
