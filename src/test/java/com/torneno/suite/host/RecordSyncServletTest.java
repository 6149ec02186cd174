package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class RecordSyncServletTest {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static Server server;
  private static String base;
  private static String csUuid;

  @BeforeAll
  static void start() throws Exception {
    server = PlatformHost.start(0);
    base = "http://localhost:" + PlatformHost.port(server) + "/suite";
    ApplicationContext context = null;
    for (ServletHolder holder : ((ServletContextHandler) server.getHandler()).getServletHandler().getServlets()) {
      if (holder.getServlet() instanceof RecordSyncServlet) {
        context = ((RecordSyncServlet) holder.getServlet()).context;
      }
    }
    csUuid = salesforceConnectedSystem(context, "sf-password");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** Saves a username-password Salesforce connected system pointed at the stand-in. */
  static String salesforceConnectedSystem(ApplicationContext context, String password) {
    TemplateTestContext executionContext = new TemplateTestContext(null);
    SalesforceUsernamePasswordConnectedSystem template = new SalesforceUsernamePasswordConnectedSystem();
    ConfigurationDescriptor descriptor = template.getConfigurationDescriptor(null, null, executionContext);
    descriptor = SimpleConfiguration.from(descriptor, null, executionContext)
        .setValue("instanceURL", base + "/stand-ins/salesforce")
        .setValue("clientId", "sf-client-id")
        .setValue("clientSecret", "sf-client-secret")
        .setValue("instanceUsername", "ops@example.com")
        .setValue("instancePassword", password)
        .setValue("securityToken", "sf-token")
        .toConfiguration();
    Convert convert = context.getBean(Convert.class);
    Value uiForm = convert.fromJavaConfigurationForm().toUIForm().convertConfigurationDescriptor(descriptor);
    Value storedForm = convert.fromUIForm().toStoredForm().convertConfigurationDescriptor(uiForm);
    ConnectedSystem connectedSystem = new ConnectedSystem();
    connectedSystem.setName("Salesforce " + password);
    connectedSystem.setIntegrationType("system.salesforce");
    connectedSystem.setSharedConfigParameters(API.valueToTypedValue(
        Type.DICTIONARY.valueOf(new Dictionary(new String[] {"configurationDescriptor"}, new Object[] {storedForm}))));
    return context.getBean(ConnectedSystemService.class).create(connectedSystem, null).getUuid();
  }

  static JsonNode post(String route, String body) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(base + "/record-sync/" + route)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
    JsonNode answer = JSON.readTree(response.body());
    ((com.fasterxml.jackson.databind.node.ObjectNode) answer).put("status", response.statusCode());
    return answer;
  }

  @Test
  void syncReadsAllAccountsPageByPage() throws Exception {
    JsonNode answer = post("sync", "{\"connectedSystemUuid\":\"" + csUuid + "\",\"table\":\"Account\",\"batchSize\":5,"
        + "\"fields\":[{\"name\":\"Id\"},{\"name\":\"Name\"},{\"name\":\"AnnualRevenue\",\"type\":\"double\"}]}");
    System.out.println(answer);
    assertEquals(200, answer.get("status").asInt());
  }
}
