package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Blue Prism templates' jobs through the framework's functions of one started host, against the Blue Prism stand-in. */
class BluePrismJobsFromStartTest extends TemplateJobsTestBase {
  static final String BLUE_PRISM = "plugin.[BluePrism].[bluePrismConnectedSystem]";

  /**
   * The host is appended to base, so the system points at a path on the started host.
   */
  static Map<String, Object> system(String password, String host) {
    return Map.of("username", "bpuser", "password", password, "host", base + host);
  }

  @Test
  void testConnectionReadsTheServicesListing() throws Exception {
    assertTrue(testConnection(BLUE_PRISM, "bluePrismConnectedSystem", system("bppassword", "/stand-ins/blueprism"))
        .get("success").asBoolean());
    // the listing at /ws/ is public: a wrong password is only refused when a process or action runs
    assertTrue(testConnection(BLUE_PRISM, "bluePrismConnectedSystem", system("wrong", "/stand-ins/blueprism"))
        .get("success").asBoolean());
    // A path with no web services makes the test fail with this fixed message.
    JsonNode nowhere = testConnection(BLUE_PRISM, "bluePrismConnectedSystem", system("bppassword", "/stand-ins/nowhere"));
    assertFalse(nowhere.get("success").asBoolean());
    assertEquals("The host could not be reached or has no Blue Prism web services at /ws/", nowhere.get("error").asText());
  }

  @Test
  void executesAProcessThroughTheWriteReaction() throws Exception {
    String cs = saveConnectedSystem(BLUE_PRISM, system("bppassword", "/stand-ins/blueprism"));
    String template = BLUE_PRISM + ".[BluePrismExecuteProcessIntegration].WRITE";
    // Designing with processKey set to the process's WSDL gives a descriptor with that process's
    // inputs.
    JsonNode descriptor = designed(template, cs, "processKey", base + "/stand-ins/blueprism/ws/CountWords?wsdl");
    JsonNode result = write(template, cs, filled(descriptor, Map.of("text", "one two three")));
    assertTrue(result.get("success").asBoolean(), result.toString());
    // Three words in "one two three" come back as the text "3".
    assertEquals("3", result.at("/result/words").asText());
  }

  @Test
  void executesAnObjectActionChosenFromItsWsdlAndTellsItsSoapFault() throws Exception {
    String cs = saveConnectedSystem(BLUE_PRISM, system("bppassword", "/stand-ins/blueprism"));
    String template = BLUE_PRISM + ".[ExecuteObjectIntegrationTemplate].WRITE";
    String calculator = base + "/stand-ins/blueprism/ws/Calculator?wsdl";
    JsonNode object = designed(template, cs, "object", calculator);
    // The second RootType property's choices are the object's actions from the WSDL: Add, then
    // Divide.
    assertEquals(List.of("Add", "Divide"), object.at("/types/RootType/properties/1/choices").findValuesAsText("value"));
    // Each action is designed afresh because the chosen action decides the inputs; 2.5 + 4 gives
    // "6.5".
    JsonNode added = write(template, cs, filled(designed(template, cs, "object", calculator, "action", "Add"), Map.of("a", 2.5, "b", 4)));
    assertTrue(added.get("success").asBoolean(), added.toString());
    assertEquals("6.5", added.at("/result/result").asText());

    // Dividing by 0 returns success false with the SOAP fault's title and detail, rather than
    // failing the call.
    JsonNode divided = write(template, cs, filled(designed(template, cs, "object", calculator, "action", "Divide"), Map.of("a", 1, "b", 0)));
    assertFalse(divided.get("success").asBoolean());
    assertEquals("SOAP Fault", divided.at("/error/title").asText());
    assertEquals("Division by zero: b must not be 0", divided.at("/error/detail").asText());
  }
}
