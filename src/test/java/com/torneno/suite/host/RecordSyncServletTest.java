/*
 * Checks the record-sync HTTP routes against saved Salesforce connected systems. Before the tests
 * run, it finds the RecordSyncServlet among the host's servlets, takes its Spring context and uses
 * it to save a username-password connected system whose uuid the requests name. post sends a
 * route's body and adds the HTTP status to the JSON answer, so tests can assert on both. The tests
 * cover paging, preview with a filter, rows by id, a user field read as its name, and how an
 * unknown field and a wrong password are both reported as 502.
 */
package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templates.TemplateTestContext;
import com.torneno.connectedsystems.templates.salesforce.SalesforceUsernamePasswordConnectedSystem;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class RecordSyncServletTest extends StartedHostTest {
  /**
   * Uuid of the connected system saved once before all tests; source puts it into the request
   * bodies.
   */
  private static String csUuid;
  /**
   * The servlet's Spring context, reused to save further systems such as the one with a wrong
   * password.
   */
  private static ApplicationContext context;

  @BeforeAll
  static void saveASalesforceConnectedSystem() throws Exception {
    // Scans every servlet of the root handler, whose cast assumes a ServletContextHandler; if no
    // RecordSyncServlet is found, context stays null.
    for (ServletHolder holder : ((ServletContextHandler) server.getHandler()).getServletHandler().getServlets()) {
      if (holder.getServlet() instanceof RecordSyncServlet) {
        context = ((RecordSyncServlet) holder.getServlet()).context;
      }
    }
    csUuid = salesforceConnectedSystem(context, "sf-password");
  }

  /** Saves a username-password Salesforce connected system pointed at the stand-in. */
  static String salesforceConnectedSystem(ApplicationContext context, String password) {
    TemplateTestContext executionContext = new TemplateTestContext(null);
    SalesforceUsernamePasswordConnectedSystem template = new SalesforceUsernamePasswordConnectedSystem();
    ConfigurationDescriptor descriptor = template.getConfigurationDescriptor(null, null, executionContext);
    // Sets the form values by key; only the password varies between calls, so the value wrong
    // gives a system whose login fails.
    descriptor = SimpleConfiguration.from(descriptor, null, executionContext)
        .setValue("instanceURL", base + "/stand-ins/salesforce")
        .setValue("clientId", "sf-client-id")
        .setValue("clientSecret", "sf-client-secret")
        .setValue("instanceUsername", "ops@example.com")
        .setValue("instancePassword", password)
        .setValue("securityToken", "sf-token")
        .toConfiguration();
    // The Java form is converted to the UI form and then to the stored form, which is what gets
    // saved.
    Convert convert = context.getBean(Convert.class);
    Value uiForm = convert.fromJavaConfigurationForm().toUIForm().convertConfigurationDescriptor(descriptor);
    Value storedForm = convert.fromUIForm().toStoredForm().convertConfigurationDescriptor(uiForm);
    ConnectedSystem connectedSystem = new ConnectedSystem();
    // Named after its password, for example Salesforce wrong.
    connectedSystem.setName("Salesforce " + password);
    connectedSystem.setIntegrationType("system.salesforce");
    // The stored form sits under configurationDescriptor in a one-entry dictionary, turned into a
    // typed value for the shared parameters.
    connectedSystem.setSharedConfigParameters(API.valueToTypedValue(
        Type.DICTIONARY.valueOf(new Dictionary(new String[] {"configurationDescriptor"}, new Object[] {storedForm}))));
    // Returns the uuid of the connected system the service creates.
    return context.getBean(ConnectedSystemService.class).create(connectedSystem, null).getUuid();
  }

  static JsonNode post(String route, String body) throws Exception {
    // Error answers are parsed as JSON too, so a 502 still yields an error field.
    HttpResponse<String> response = postTo("/record-sync/" + route, body);
    JsonNode answer = JSON.readTree(response.body());
    ((com.fasterxml.jackson.databind.node.ObjectNode) answer).put("status", response.statusCode());
    return answer;
  }

  private static String source(String rest) {
    // Wraps the connected system uuid and the Account table around the given fields; for example,
    // a rest of "limit":2 gives {"connectedSystemUuid":…,"table":"Account","limit":2}.
    return "{\"connectedSystemUuid\":\"" + csUuid + "\",\"table\":\"Account\"," + rest + "}";
  }

  @Test
  void syncReadsEveryAccountPageByPageInIdOrder() throws Exception {
    JsonNode answer = post("sync", source("\"batchSize\":5,\"fields\":[{\"name\":\"Id\"},{\"name\":\"Name\"}]"));
    assertEquals(200, answer.get("status").asInt());
    // With a batch size of 5 and 12 accounts, paging yields batches of 5, 5 and 2.
    assertEquals("[5,5,2]", answer.get("batches").toString());
    List<String> names = new ArrayList<>();
    answer.get("rows").forEach(row -> names.add(row.get("Name").asText()));
    // Rows arrive in Id order, so the names run from Account 01 to Account 12.
    assertEquals(List.of("Account 01", "Account 02", "Account 03", "Account 04", "Account 05", "Account 06", "Account 07",
        "Account 08", "Account 09", "Account 10", "Account 11", "Account 12"), names);
  }

  @Test
  void previewReadsTheFirstRowsThatPassTheSourceFilter() throws Exception {
    JsonNode answer = post("preview", source("\"limit\":2,\"filter\":\"Industry = 'Energy'\""));
    assertEquals(200, answer.get("status").asInt());
    // totalCount must be 2, and every returned row must be in the Energy industry.
    assertEquals(2, answer.get("totalCount").asInt());
    answer.get("rows").forEach(row -> assertEquals("Energy", row.get("Industry").asText()));
  }

  @Test
  void rowsByIdReadTheNamedRowsThatPassTheSourceFilter() throws Exception {
    // Two ids are requested, but only the second passes the AnnualRevenue filter, so one row comes
    // back, with NumberOfEmployees typed integer read as the number 10.
    JsonNode answer = post("rows", source("\"ids\":[\"001xx0000000001AAA\",\"001xx0000000004AAA\"],\"filter\":\"AnnualRevenue > 15000\","
        + "\"fields\":[{\"name\":\"Id\"},{\"name\":\"NumberOfEmployees\",\"type\":\"integer\"}]"));
    assertEquals(200, answer.get("status").asInt());
    assertEquals("[{\"Id\":\"001xx0000000004AAA\",\"NumberOfEmployees\":10}]", answer.get("rows").toString());
  }

  @Test
  void rowsByIdReadAUserFieldAsItsName() throws Exception {
    // Reads from the Contact table; the Email field typed username must come back as the contact's
    // email text.
    JsonNode answer = post("rows", "{\"connectedSystemUuid\":\"" + csUuid + "\",\"table\":\"Contact\",\"ids\":[\"003xx0000000002AAA\"],"
        + "\"fields\":[{\"name\":\"Id\"},{\"name\":\"Email\",\"type\":\"username\"}]}");
    assertEquals(200, answer.get("status").asInt());
    assertEquals("[{\"Id\":\"003xx0000000002AAA\",\"Email\":\"contact1@example.com\"}]", answer.get("rows").toString());
  }

  @Test
  void anUnknownFieldFailsTheSyncAsASourceFailure() throws Exception {
    JsonNode answer = post("sync", source("\"fields\":[{\"name\":\"Id\"},{\"name\":\"Nope\"}]"));
    // An unknown field is a source failure: status 502 with the exception's simple class name as
    // the error.
    assertEquals(502, answer.get("status").asInt());
    assertEquals("SourceGenericDataSyncException", answer.get("error").asText());
  }

  @Test
  void aWrongPasswordIsReportedAsBadCredentials() throws Exception {
    // A second system saved with the password wrong; its failed login must be reported as bad
    // credentials, also with 502.
    String wrong = salesforceConnectedSystem(context, "wrong");
    JsonNode answer = post("sync", "{\"connectedSystemUuid\":\"" + wrong + "\",\"table\":\"Account\",\"fields\":[{\"name\":\"Id\"}]}");
    assertEquals(502, answer.get("status").asInt());
    assertEquals("SourceBadCredentialsException", answer.get("error").asText());
  }
}
