package com.torneno.connectedsystems.templates.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.torneno.connectedsystems.templates.StandInServer;
import com.torneno.connectedsystems.templates.TemplateTestContext;
import com.torneno.connectedsystems.templates.salesforce.integrations.CreateRecordIntegrationTemplate;
import com.torneno.connectedsystems.templates.salesforce.integrations.DeleteRecordIntegrationTemplate;
import com.torneno.connectedsystems.templates.salesforce.integrations.DescribeGlobalIntegrationTemplate;
import com.torneno.connectedsystems.templates.salesforce.integrations.DescribeObjectIntegrationTemplate;
import com.torneno.connectedsystems.templates.salesforce.integrations.ExecuteSOQLIntegrationTemplate;
import com.torneno.connectedsystems.templates.salesforce.integrations.ExecuteSOSLIntegrationTemplate;
import com.torneno.connectedsystems.templates.salesforce.integrations.UpdateRecordIntegrationTemplate;
import com.torneno.suite.standins.SalesforceStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Salesforce templates against the start's Salesforce stand-in servlet, called as the framework calls
 * them: configuration descriptors refreshed property by property, then execute.
 */
class SalesforceTemplatesTest {
  private static final TemplateTestContext CONTEXT = new TemplateTestContext(null);
  private static Server server;
  private static String instanceUrl;

  @BeforeAll
  static void start() throws Exception {
    server = StandInServer.start("salesforce", new SalesforceStandIn());
    instanceUrl = StandInServer.url(server, "salesforce");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static ConfigurationDescriptor usernamePasswordSystem(String password) {
    ConfigurationDescriptor empty = new SalesforceUsernamePasswordConnectedSystem().getConfigurationDescriptor(null, null, CONTEXT);
    return SimpleConfiguration.from(empty, null, CONTEXT).setValue("instanceURL", instanceUrl)
        .setValue("clientId", "sf-client-id").setValue("clientSecret", "sf-client-secret")
        .setValue("instanceUsername", "ops@example.com").setValue("instancePassword", password)
        .setValue("securityToken", "sf-token").toConfiguration().toBuilder()
        .withConnectedSystemTemplateKey("SalesforceUsernamePasswordConnectedSystem").build();
  }

  /**
   * Loads the integration's designer, then sets each value and refreshes, as the designer does;
   * fields of the record's value (objectMetadata/X) are set last, without a refresh.
   */
  private static ConfigurationDescriptor configure(IntegrationTemplate template, ConfigurationDescriptor cs,
      Object... pathsAndValues) {
    ConfigurationDescriptor integration = template.getConfigurationDescriptor(null, cs, null, CONTEXT);
    for (int i = 0; i < pathsAndValues.length; i += 2) {
      String[] segments = pathsAndValues[i].toString().split("/");
      PropertyState parent = integration.getRootState().getPropertyStateAtPath(new PropertyPath(segments[0]));
      if (segments.length > 1 && parent.getPropertyStateAtPath(new PropertyPath(segments[1])) == null) {
        // a field of the objectMetadata type: a value of that type is entered first (what the
        // framework evaluates the designer's expression to when it executes)
        LocalTypeDescriptor type = integration.getTypes().get(segments[0]);
        Map<String, PropertyState> fields = new StateGenerator(integration.getTypes().values()).generateDefaultState(type).getValue();
        fields.keySet().retainAll(Arrays.stream(pathsAndValues).map(String::valueOf)
            .filter(p -> p.startsWith(segments[0] + "/")).map(p -> p.substring(segments[0].length() + 1)).toList());
        parent.setType(type).setValue(fields);
      }
      PropertyPath path = new PropertyPath((Object[]) segments);
      integration.getRootState().setValueAtPath(path, pathsAndValues[i + 1]);
      if (segments.length == 1) {
        integration = template.getConfigurationDescriptor(integration, cs, path, CONTEXT);
      }
    }
    return integration;
  }

  private static IntegrationResponse run(IntegrationTemplate template, ConfigurationDescriptor cs, Object... pathsAndValues) {
    IntegrationResponse response = template.execute(configure(template, cs, pathsAndValues), cs, CONTEXT);
    return response;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> records(IntegrationResponse response) {
    assertTrue(response.isSuccess(), () -> response.getError().getTitle() + ": " + response.getError().getDetail());
    return (List<Map<String, Object>>) response.getResult().get("records");
  }

  private static String createContact(ConfigurationDescriptor cs, String lastName) {
    IntegrationResponse created = run(new CreateRecordIntegrationTemplate(), cs, "object", "Contact",
        "objectMetadata/FirstName", "Ann", "objectMetadata/LastName", lastName);
    assertTrue(created.isSuccess(), () -> created.getError().getTitle() + ": " + created.getError().getDetail());
    assertEquals(Map.of("rowIds", List.of(created.getResult().get("id")), "entity", "Contact"),
        created.toBuilder().getMetadata());
    return (String) created.getResult().get("id");
  }

  private static List<Map<String, Object>> soql(ConfigurationDescriptor cs, String query) {
    return records(run(new ExecuteSOQLIntegrationTemplate(), cs, "customQueryMode", true, "customQuery", query));
  }

  @Test
  void usernamePasswordTestConnectionGetsAToken() {
    SalesforceUsernamePasswordConnectedSystem template = new SalesforceUsernamePasswordConnectedSystem();
    assertTrue(template.testConnection(usernamePasswordSystem("sf-password"), CONTEXT).isSuccess());
    TestConnectionResult wrong = template.testConnection(usernamePasswordSystem("wrong"), CONTEXT);
    assertFalse(wrong.isSuccess());
    assertEquals("Salesforce Refused the Login\nSalesforce answered invalid_grant\nauthentication failure",
        wrong.getIntegrationErrorMessage());
  }

  @Test
  void oauthConnectedSystemUrlsLeadToATokenTheIntegrationsUse() throws Exception {
    SalesforceConnectedSystem template = new SalesforceConnectedSystem();
    ConfigurationDescriptor cs = SimpleConfiguration.from(template.getConfigurationDescriptor(null, null, CONTEXT), null, CONTEXT)
        .setValue("instanceURL", instanceUrl + "/").setValue("clientId", "sf-client-id")
        .setValue("clientSecret", "sf-client-secret").setValue("scopes", "api refresh_token").toConfiguration();
    OAuthConfigurationData oauth = template.getOAuthConfiguration(cs);
    assertEquals(instanceUrl + "/services/oauth2/authorize?scope=api+refresh_token", oauth.getAuthUrl());

    // the platform's part of the code flow
    HttpClient http = HttpClient.newHttpClient();
    HttpResponse<String> authorized = http.send(HttpRequest.newBuilder(URI.create(oauth.getAuthUrl()
        + "&response_type=code&client_id=sf-client-id&state=s1&redirect_uri=http://localhost/oauth/callback")).build(),
        HttpResponse.BodyHandlers.ofString());
    String code = authorized.headers().firstValue("Location").get().replaceAll(".*code=([^&]+).*", "$1");
    HttpResponse<String> token = http.send(HttpRequest.newBuilder(URI.create(oauth.getTokenUrl()))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code
            + "&client_id=" + oauth.getClientId() + "&client_secret=" + oauth.getClientSecret()
            + "&redirect_uri=http://localhost/oauth/callback")).build(), HttpResponse.BodyHandlers.ofString());
    String accessToken = (String) new ObjectMapper().readValue(token.body(), Map.class).get("access_token");

    DescribeGlobalIntegrationTemplate describeGlobal = new DescribeGlobalIntegrationTemplate();
    TemplateTestContext withToken = new TemplateTestContext(accessToken);
    ConfigurationDescriptor cleanCs = SimpleConfiguration.from(cs, null, CONTEXT).setValue("instanceURL", instanceUrl).toConfiguration();
    IntegrationResponse response = describeGlobal.execute(
        describeGlobal.getConfigurationDescriptor(null, cleanCs, null, withToken), cleanCs, withToken);
    assertTrue(response.isSuccess());
    assertEquals(4, ((List<?>) response.getResult().get("sobjects")).size());
  }

  @Test
  void describeObjectListsTheFields() {
    IntegrationResponse response = run(new DescribeObjectIntegrationTemplate(), usernamePasswordSystem("sf-password"),
        "object", "Contact");
    assertTrue(response.isSuccess());
    assertTrue(((List<?>) response.getResult().get("fields")).stream().anyMatch(f -> "LastName".equals(((Map<?, ?>) f).get("name"))));
  }

  @Test
  void createRecord() {
    ConfigurationDescriptor cs = usernamePasswordSystem("sf-password");
    String id = createContact(cs, "Created");
    assertEquals("Created", soql(cs, "SELECT LastName FROM Contact WHERE Id = '" + id + "'").get(0).get("LastName"));
  }

  @Test
  void createRecordWithoutARequiredFieldIsRefused() {
    IntegrationResponse response = run(new CreateRecordIntegrationTemplate(), usernamePasswordSystem("sf-password"),
        "object", "Contact", "objectMetadata/FirstName", "Ann");
    assertFalse(response.isSuccess());
    assertEquals("Bad Request", response.getError().getTitle());
    assertEquals("Salesforce error REQUIRED_FIELD_MISSING", response.getError().getMessage());
  }

  @Test
  void updateRecord() {
    ConfigurationDescriptor cs = usernamePasswordSystem("sf-password");
    String id = createContact(cs, "Updated");
    IntegrationResponse response = run(new UpdateRecordIntegrationTemplate(), cs, "object", "Contact",
        "recordId", id, "objectMetadata/Email", "ann@example.com");
    assertTrue(response.isSuccess(), () -> response.getError().getTitle() + ": " + response.getError().getDetail());
    assertEquals("ann@example.com", soql(cs, "SELECT Email FROM Contact WHERE Id = '" + id + "'").get(0).get("Email"));
  }

  @Test
  void deleteRecord() {
    ConfigurationDescriptor cs = usernamePasswordSystem("sf-password");
    String id = createContact(cs, "Deleted");
    assertTrue(run(new DeleteRecordIntegrationTemplate(), cs, "object", "Contact", "recordId", id).isSuccess());
    IntegrationResponse again = run(new DeleteRecordIntegrationTemplate(), cs, "object", "Contact", "recordId", id);
    assertFalse(again.isSuccess());
    assertEquals("Not Found", again.getError().getTitle());
  }

  @Test
  void soqlBasicModeBuildsTheQuery() {
    List<Map<String, Object>> records = records(run(new ExecuteSOQLIntegrationTemplate(), usernamePasswordSystem("sf-password"),
        "object", "Account", "fieldDropdown", "Name", "operatorDropdown", "=", "value", "Account 03"));
    assertEquals(1, records.size());
    assertEquals(30000.0, records.get(0).get("AnnualRevenue"));
  }

  @Test
  void soslSearchesTheRecords() {
    IntegrationResponse response = run(new ExecuteSOSLIntegrationTemplate(), usernamePasswordSystem("sf-password"),
        "soslQuery", "FIND {number 2} IN ALL FIELDS RETURNING Contact(LastName)");
    assertTrue(response.isSuccess());
    assertEquals(List.of("Number 2"), ((List<?>) response.getResult().get("searchRecords")).stream()
        .map(r -> ((Map<?, ?>) r).get("LastName")).toList());
  }
}
