package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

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
  void bluePrismExecutesAProcessThroughTheWriteReaction() throws Exception {
    String cs = saveConnectedSystem("plugin.[BluePrism].[bluePrismConnectedSystem]",
        Map.of("username", "bpuser", "password", "bppassword", "host", base + "/stand-ins/blueprism"));
    String template = "plugin.[BluePrism].[bluePrismConnectedSystem].[BluePrismExecuteProcessIntegration].WRITE";
    JsonNode descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", template);
    descriptor = filled(call("connectedsystems_getIntegrationConfigurationDescriptor", template, descriptor, cs),
        Map.of("processKey", base + "/stand-ins/blueprism/ws/CountWords?wsdl"));
    descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", template, descriptor, cs, List.of("processKey"));
    JsonNode result = write(template, cs, filled(descriptor, Map.of("text", "one two three")));
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals("3", result.at("/result/words").asText());
  }

  @Test
  void salesforceRunsASoqlQueryThroughTheServiceInvoker() throws Exception {
    String template = "plugin.[Internal].[salesforceConnectedSystem]";
    ObjectNode descriptor = (ObjectNode) call("connectedsystems_getConnectedSystemConfigurationDescriptor", template);
    descriptor.put("connectedSystemTemplateKey", "SalesforceUsernamePasswordConnectedSystem");
    String cs = saveConnectedSystem(template, call("connectedsystems_getConnectedSystemConfigurationDescriptor", template, descriptor),
        Map.of("instanceURL", base + "/stand-ins/salesforce", "clientId", "sf-client-id", "clientSecret", "sf-client-secret",
            "instanceUsername", "ops@example.com", "instancePassword", "sf-password", "securityToken", "sf-token"));
    String soql = template + ".[ExecuteSOQLIntegrationTemplate].READ";
    JsonNode query = call("connectedsystems_getIntegrationConfigurationDescriptor", soql);
    query = filled(call("connectedsystems_getIntegrationConfigurationDescriptor", soql, query, cs), Map.of("customQueryMode", true));
    query = call("connectedsystems_getIntegrationConfigurationDescriptor", soql, query, cs, List.of("customQueryMode"));
    JsonNode result = read(soql, cs, filled(query, Map.of("customQuery", "SELECT Name FROM Account ORDER BY Name LIMIT 2")));
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals("Account 02", result.at("/result/records/1/Name").asText());
  }
}
