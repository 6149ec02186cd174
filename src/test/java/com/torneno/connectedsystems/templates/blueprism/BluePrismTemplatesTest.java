/*
 * Runs the process-execution integration template against a servlet served by StandInServer on a
 * free port, driving it as the designer would: build the connected-system form, load the
 * integration form, pick a process from its dropdown, fill its inputs with a refresh after each
 * edit, then execute. One server is started before all tests and stopped after them, while each
 * test builds a fresh template and configuration. The tests check returned values, how the request
 * diagnostic shows a binary input, and the error title on a wrong password.
 */
package com.torneno.connectedsystems.templates.blueprism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.torneno.connectedsystems.templates.StandInServer;
import com.torneno.connectedsystems.templates.TemplateTestContext;
import com.torneno.connectedsystems.templates.blueprism.integrations.BluePrismExecuteProcessIntegration;
import com.torneno.suite.standins.BluePrismStandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Blue Prism templates against the start's Blue Prism stand-in servlet, called as the framework calls
 * them: configuration descriptors refreshed property by property, then execute.
 */
class BluePrismTemplatesTest {
  /**
   * Built with a null access token, so getAccessToken is empty for every call in these tests.
   */
  private static final TemplateTestContext CONTEXT = new TemplateTestContext(null);
  private static Server server;
  private static String host;

  @BeforeAll
  static void start() throws Exception {
    server = StandInServer.start("blueprism", new BluePrismStandIn());
    host = StandInServer.url(server, "blueprism") + "/";
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static ConfigurationDescriptor connectedSystem(String hostUrl, String password) {
    // Asking with null configuration and state gives the blank form, whose username, password and
    // host are then set by key; the password is a parameter so one test can pass a wrong one.
    ConfigurationDescriptor empty = new BluePrismConnectedSystem().getConfigurationDescriptor(null, null, CONTEXT);
    return SimpleConfiguration.from(empty, null, CONTEXT).setValue("username", "bpuser")
        .setValue("password", password).setValue("host", hostUrl).toConfiguration();
  }

  /** Sets the values on the descriptor and refreshes it as the designer does after an edit. */
  private static ConfigurationDescriptor edit(com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate template,
      ConfigurationDescriptor integration, ConfigurationDescriptor cs, String updated, Map<String, Object> values) {
    SimpleConfiguration configuration = SimpleConfiguration.from(integration, null, CONTEXT);
    // Map.of has no fixed iteration order, which does not matter here because every value is set
    // before the single refresh below.
    values.forEach(configuration::setValue);
    // The refresh names the last-edited property path, as the designer does, and the descriptor it
    // returns replaces the one passed in.
    return template.getConfigurationDescriptor(configuration.toConfiguration(), cs, new PropertyPath(updated), CONTEXT);
  }

  private static String choice(ConfigurationDescriptor integration, String key, String name) {
    TextPropertyDescriptor dropdown = (TextPropertyDescriptor) SimpleConfiguration.from(integration, null, CONTEXT).getProperty(key);
    // Finds the dropdown choice whose display name matches and returns its stored value; get()
    // throws NoSuchElementException when no choice has that name, e.g. when no process named
    // RegisterClaim is offered.
    return (String) dropdown.getChoices().stream().filter(c -> c.getName().equals(name)).findFirst().get().getValue();
  }

  private static ConfigurationDescriptor registerClaim(BluePrismExecuteProcessIntegration template,
      ConfigurationDescriptor cs, Object amount) {
    // A null descriptor and null path ask for the initial form; cs is passed so the form is built
    // for this connected system.
    ConfigurationDescriptor loaded = template.getConfigurationDescriptor(null, cs, null, CONTEXT);
    // Choosing the process is its own edit and refresh, and the inputs below are set on the form
    // that refresh returns.
    ConfigurationDescriptor chosen = edit(template, loaded, cs, "processKey",
        Map.of("processKey", choice(loaded, "processKey", "RegisterClaim")));
    // Fifteen bytes in UTF-8, the evidenceBytes value the first test expects back.
    byte[] evidence = "scanned receipt".getBytes(StandardCharsets.UTF_8);
    // Four inputs of different kinds: text, the number passed in, a flag, and a Document wrapping
    // the bytes with their length of 15.
    return edit(template, chosen, cs, "evidence", Map.of("claimant", "Ann Lee", "amount", amount, "urgent", false,
        "evidence", new Document(7, new ByteArrayInputStream(evidence), "txt", "receipt.txt", evidence.length, null)));
  }

  @Test
  void executeProcessWithTextNumberFlagAndBinaryInputs() {
    BluePrismExecuteProcessIntegration template = new BluePrismExecuteProcessIntegration();
    ConfigurationDescriptor cs = connectedSystem(host, "bppassword");
    IntegrationResponse response = template.execute(registerClaim(template, cs, 1200.5), cs, CONTEXT);

    assertTrue(response.isSuccess(), () -> String.valueOf(response.getError()));
    // The number 1200.5 comes back as text, so the assertion compares strings.
    assertEquals("1200.5", response.getResult().get("payable"));
    assertEquals("15", response.getResult().get("evidenceBytes"));
  }

  @Test
  void binaryInputIsTypedBase64BinaryAndOmittedFromTheRequestDiagnostic() {
    BluePrismExecuteProcessIntegration template = new BluePrismExecuteProcessIntegration();
    ConfigurationDescriptor cs = connectedSystem(host, "bppassword");
    IntegrationResponse response = template.execute(registerClaim(template, cs, 10.0), cs, CONTEXT);

    // The designer diagnostic's data holds a request map whose Request entry is the request body
    // as sent.
    Object request = ((Map<?, ?>) response.getIntegrationDesignerDiagnostic().getData().get("request")).get("Request");
    // The binary input must be typed xsd:base64Binary while its content is replaced by a
    // placeholder in the diagnostic.
    assertTrue(String.valueOf(request).contains("<evidence xsi:type=\"xsd:base64Binary\">[Base64 content omitted]</evidence>"),
        String.valueOf(request));
  }

  @Test
  void wrongPasswordIsUnauthorized() {
    BluePrismExecuteProcessIntegration template = new BluePrismExecuteProcessIntegration();
    ConfigurationDescriptor cs = connectedSystem(host, "wrong");
    IntegrationResponse response = template.execute(registerClaim(template, cs, 10.0), cs, CONTEXT);

    assertFalse(response.isSuccess());
    // The refused password comes back as an unsuccessful response titled Unauthorized rather than
    // as an exception.
    assertEquals("Unauthorized", response.getError().getTitle());
  }
}
