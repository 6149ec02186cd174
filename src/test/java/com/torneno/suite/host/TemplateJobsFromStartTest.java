package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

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
}
