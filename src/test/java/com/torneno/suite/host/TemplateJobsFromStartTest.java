package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Templates' jobs through the framework's functions (descriptor, test connection, serviceInvoker) of one started host. */
class TemplateJobsFromStartTest extends TemplateJobsTestBase {
  @Test
  void googleTranslateTranslatesThroughTheServiceInvoker() throws Exception {
    String cs = saveConnectedSystem("plugin.[GoogleTranslate].[googleTranslate]", Map.of("serviceAccountKey", serviceAccountKey()));
    JsonNode result = read("plugin.[GoogleTranslate].[googleTranslate].[translate].READ", cs,
        Map.of("inputKey", "Hello, my friend!", "targetLanguage", "fr"));
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals("Bonjour, mon ami!", result.at("/result/translatedText").asText());
  }

  @Test
  void evaluationReportsThePluginIntegrationsDiagnostic() throws Exception {
    String cs = saveConnectedSystem("system.[jdbc]", Map.of("driverPluginKey", "com.torneno.plugins.jdbcdriver.postgresql",
        "connectionUrl", "jdbc:postgresql://127.0.0.1:5432/test", "username", "postgres", "password", ""));
    String template = "system.[jdbc].[SqlIntegrationReadTemplate]";
    JsonNode descriptor = stored(filled(call("connectedsystems_getIntegrationConfigurationDescriptor", template),
        Map.of("sqlStatementKey", List.of(Map.of("#t", "PARAGRAPH", "#e", List.of(), "#v", "SELECT 1 + 1 AS two")))));
    JsonNode result = call("evaluateOutboundIntegrationExpression_talsatra_internal", "fn!connectedsystems_serviceInvoker_talsatra_internal("
        + "{uuid: \"integration-3\"}, \"" + template + "\", ri!descriptor, ri!cs, true, ri!context)",
        Map.of("descriptor", descriptor, "cs", cs, "context", Map.of()), List.of("com.talsatra.cstf.getData"), template);
    assertEquals(2, result.at("/value/result/sqlStatements/0/resultSet/0/two").asInt(), result.toString());
    assertEquals("SELECT 1 + 1 AS two", result.at("/diagnostics/value/request/Statement 1").asText(), result.toString());
  }

  @Test
  void testWriteIntegrationPostsItsInputAndAnswersANon200StatusAsAnError() throws Exception {
    String cs = post("/objects/connected-systems", Map.of("name", "Write", "integrationType", "writeCsId", "sharedParameters",
        Map.of("configurationDescriptor", stored(call("connectedsystems_getConnectedSystemConfigurationDescriptor", "writeCsId"))))).get("uuid").asText();
    JsonNode descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", "testIntegrationWrite");
    JsonNode posted = write("testIntegrationWrite", cs, filled(descriptor.deepCopy(), Map.of("urlKey", base + "/stand-ins/http/echo", "inputFieldKey", "hello")));
    assertTrue(posted.get("success").asBoolean(), posted.toString());
    assertEquals("hello", JSON.readTree(posted.at("/result/result").asText()).get("body").asText());
    JsonNode refused = write("testIntegrationWrite", cs, filled(descriptor, Map.of("urlKey", base + "/stand-ins/http/status/500", "inputFieldKey", "hello")));
    assertFalse(refused.get("success").asBoolean(), refused.toString());
    assertTrue(refused.at("/error/title").asText().contains("500"), refused.toString());
  }
}
