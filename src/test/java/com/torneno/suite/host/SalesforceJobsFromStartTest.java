package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.encryption.AesCipher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Salesforce templates' jobs through the framework's functions of one started host, against the Salesforce stand-in. */
class SalesforceJobsFromStartTest extends TemplateJobsTestBase {
  static final String SALESFORCE = "plugin.[Internal].[salesforceConnectedSystem]";
  static final String USERNAME_PASSWORD = "SalesforceUsernamePasswordConnectedSystem";

  static Map<String, Object> usernamePassword(String password) {
    return Map.of("instanceURL", base + "/stand-ins/salesforce", "clientId", "sf-client-id", "clientSecret", "sf-client-secret",
        "instanceUsername", "ops@example.com", "instancePassword", password, "securityToken", "sf-token");
  }

  static String usernamePasswordSystem() throws Exception {
    ObjectNode descriptor = (ObjectNode) call("connectedsystems_getConnectedSystemConfigurationDescriptor", SALESFORCE);
    descriptor.put("connectedSystemTemplateKey", USERNAME_PASSWORD);
    return saveConnectedSystem(SALESFORCE, call("connectedsystems_getConnectedSystemConfigurationDescriptor", SALESFORCE, descriptor),
        usernamePassword("sf-password"));
  }

  /** The record's fields (the objectMetadata value), as the designer's form holds them. */
  static JsonNode withFields(JsonNode descriptor, Map<String, String> fields) {
    ObjectNode state = ((ObjectNode) descriptor.at("/state/root/#v/objectMetadata")).put("#t", "#/types/objectMetadata");
    ObjectNode values = state.putObject("#v");
    fields.forEach((key, value) -> values.putObject(key).put("#t", "STRING").put("#v", value).putArray("#e"));
    return descriptor;
  }

  @Test
  void usernamePasswordTestConnectionGetsATokenAndTellsARefusedLogin() throws Exception {
    assertTrue(testConnection(SALESFORCE, USERNAME_PASSWORD, usernamePassword("sf-password")).get("success").asBoolean());
    JsonNode wrong = testConnection(SALESFORCE, USERNAME_PASSWORD, usernamePassword("wrong"));
    assertFalse(wrong.get("success").asBoolean());
    assertEquals("Salesforce Refused the Login\nSalesforce answered invalid_grant\nauthentication failure", wrong.get("error").asText());
  }

  @Test
  void oauthSystemIsAuthorizedThroughItsUrlsThenDescribesTheObjects() throws Exception {
    // the designer tests an OAuth system by authorizing it: the framework's test connection refuses it
    assertFalse(call("connectedsystems_isTestable_talsatra_internal", SALESFORCE, "SalesforceConnectedSystem").asBoolean());
    JsonNode form = call("connectedsystems_getConnectedSystemConfigurationDescriptor", SALESFORCE);
    Map<String, Object> values = Map.of("instanceURL", base + "/stand-ins/salesforce", "clientId", "sf-client-id",
        "clientSecret", AesCipher.encrypt("sf-client-secret"), "scopes", "api refresh_token");
    JsonNode oauth = call("connectedsystems_getOAuthConfiguration_talsatra_internal", SALESFORCE, filled(form, values));
    assertEquals(base + "/stand-ins/salesforce/services/oauth2/token", oauth.get("tokenUrl").asText());
    // saved as the designer saves an OAuth connected system template's system, then authorized by the user
    String cs = post("/objects/connected-systems", Map.of("name", "Salesforce", "integrationType", SALESFORCE, "sharedParameters",
        Map.of("configurationDescriptor", call("connectedsystems_convertFromUIFormToStoredForm_talsatra_internal",
            filled(form, Map.of("clientSecret", "sf-client-secret"))),
            "authType", "SalesforceConnectedSystem", "isCstOAuth", true, "authDetails", oauth))).get("uuid").asText();
    System.setProperty("suite.serverAndPort", URI.create(base).getAuthority()); // the redirect URI's
    try {
      String authorize = call("get_oauth_authorization_url", cs).asText();
      HttpResponse<String> callback = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
          .send(HttpRequest.newBuilder(URI.create(authorize)).build(), HttpResponse.BodyHandlers.ofString());
      assertTrue(callback.body().contains("Authorization finished"), callback.body());
    } finally {
      System.clearProperty("suite.serverAndPort");
    }

    String describeGlobal = SALESFORCE + ".[DescribeGlobalIntegrationTemplate].READ";
    JsonNode result = read(describeGlobal, cs, call("connectedsystems_getIntegrationConfigurationDescriptor", describeGlobal));
    assertTrue(result.get("success").asBoolean(), result.toString());
    assertEquals(4, result.at("/result/sobjects").size());
  }

  @Test
  void readJobsQueryDescribeAndSearch() throws Exception {
    String cs = usernamePasswordSystem();
    String soql = SALESFORCE + ".[ExecuteSOQLIntegrationTemplate].READ";
    JsonNode query = read(soql, cs, filled(designed(soql, cs, "customQueryMode", true),
        Map.of("customQuery", "SELECT Name FROM Account ORDER BY Name LIMIT 2")));
    assertEquals("Account 02", query.at("/result/records/1/Name").asText(), query.toString());

    String describeObject = SALESFORCE + ".[DescribeObjectIntegrationTemplate].READ";
    JsonNode fields = read(describeObject, cs, designed(describeObject, cs, "object", "Contact")).at("/result/fields");
    assertEquals("LastName", fields.get(2).get("name").asText(), fields.toString());

    String sosl = SALESFORCE + ".[ExecuteSOSLIntegrationTemplate].READ";
    JsonNode found = read(sosl, cs, Map.of("soslQuery", "FIND {number 2} IN ALL FIELDS RETURNING Contact(LastName)"));
    assertEquals("Number 2", found.at("/result/searchRecords/0/LastName").asText(), found.toString());
  }

  @Test
  void recordIsCreatedUpdatedAndDeletedThroughTheWriteReaction() throws Exception {
    String cs = usernamePasswordSystem();
    String create = SALESFORCE + ".[CreateRecordIntegrationTemplate].WRITE";
    JsonNode created = write(create, cs, withFields(designed(create, cs, "object", "Contact"),
        Map.of("FirstName", "Ann", "LastName", "Written")));
    String id = created.at("/result/id").asText();
    assertTrue(created.get("success").asBoolean() && id.startsWith("003"), created.toString());

    String update = SALESFORCE + ".[UpdateRecordIntegrationTemplate].WRITE";
    JsonNode updated = write(update, cs, withFields(filled(designed(update, cs, "object", "Contact"), Map.of("recordId", id)),
        Map.of("Email", "ann@example.com")));
    assertTrue(updated.get("success").asBoolean(), updated.toString());
    String soql = SALESFORCE + ".[ExecuteSOQLIntegrationTemplate].READ";
    JsonNode query = read(soql, cs, filled(designed(soql, cs, "customQueryMode", true),
        Map.of("customQuery", "SELECT LastName, Email FROM Contact WHERE Id = '" + id + "'")));
    assertEquals("ann@example.com", query.at("/result/records/0/Email").asText(), query.toString());

    String delete = SALESFORCE + ".[DeleteRecordIntegrationTemplate].WRITE";
    JsonNode deleteForm = call("connectedsystems_getIntegrationConfigurationDescriptor", delete);
    assertTrue(write(delete, cs, filled(deleteForm, Map.of("object", "Contact", "recordId", id))).get("success").asBoolean());
    JsonNode again = write(delete, cs, deleteForm);
    assertFalse(again.get("success").asBoolean());
    assertEquals("Not Found", again.at("/error/title").asText());
  }
}
