/*
 * Drives the record-creation and SOQL integration templates against a servlet served by
 * StandInServer, configured through a username-and-password connected system. configure loads the
 * integration's form and walks path/value pairs: top-level values are set and followed by a
 * refresh, while values under objectMetadata are set without a refresh, after a typed value
 * holding just the entered fields is placed on that property. Successful results are read from the
 * response's records list; failures are checked by error title and message.
 */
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
import com.torneno.connectedsystems.templates.StandInServer;
import com.torneno.connectedsystems.templates.TemplateTestContext;
import com.torneno.connectedsystems.templates.salesforce.integrations.CreateRecordIntegrationTemplate;
import com.torneno.connectedsystems.templates.salesforce.integrations.ExecuteSOQLIntegrationTemplate;
import com.torneno.suite.standins.SalesforceStandIn;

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
    // Kept without a trailing slash and given to the connected system as its instanceURL.
    instanceUrl = StandInServer.url(server, "salesforce");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static ConfigurationDescriptor usernamePasswordSystem(String password) {
    ConfigurationDescriptor empty = new SalesforceUsernamePasswordConnectedSystem().getConfigurationDescriptor(null, null, CONTEXT);
    // Only the password varies; toBuilder then sets the connected-system template key explicitly
    // on the finished descriptor.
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
    // Initial form for this connected system; each pair below edits it and may replace it with a
    // refreshed one.
    ConfigurationDescriptor integration = template.getConfigurationDescriptor(null, cs, null, CONTEXT);
    // pathsAndValues alternates path and value, so i steps by 2 and i + 1 is the value; an odd
    // count throws ArrayIndexOutOfBoundsException at the last path.
    for (int i = 0; i < pathsAndValues.length; i += 2) {
      // A path such as objectMetadata/FirstName splits into the parent key and a field key, while
      // object stays one segment.
      String[] segments = pathsAndValues[i].toString().split("/");
      PropertyState parent = integration.getRootState().getPropertyStateAtPath(new PropertyPath(segments[0]));
      // Runs only when the parent has no state for the field yet, i.e. for the first field entered
      // under that parent; the map set below creates states for every listed field, so later ones
      // skip this.
      if (segments.length > 1 && parent.getPropertyStateAtPath(new PropertyPath(segments[1])) == null) {
        // a field of the objectMetadata type: a value of that type is entered first (what the
        // framework evaluates the designer's expression to when it executes)
        LocalTypeDescriptor type = integration.getTypes().get(segments[0]);
        // StateGenerator builds a default state for every field of the type, given all of the
        // form's types to resolve the ones it refers to.
        Map<String, PropertyState> fields = new StateGenerator(integration.getTypes().values()).generateDefaultState(type).getValue();
        // Keeps only fields named by some parent/field path among the arguments: for Contact with
        // objectMetadata/FirstName alone, the map keeps just FirstName.
        fields.keySet().retainAll(Arrays.stream(pathsAndValues).map(String::valueOf)
            .filter(p -> p.startsWith(segments[0] + "/")).map(p -> p.substring(segments[0].length() + 1)).toList());
        // Typing the parent state and giving it the trimmed field map makes the full field path
        // below resolvable.
        parent.setType(type).setValue(fields);
      }
      PropertyPath path = new PropertyPath((Object[]) segments);
      integration.getRootState().setValueAtPath(path, pathsAndValues[i + 1]);
      // Only top-level edits refresh, each passing its own path, so objectMetadata fields are set
      // after the last refresh and go to execute as entered.
      if (segments.length == 1) {
        integration = template.getConfigurationDescriptor(integration, cs, path, CONTEXT);
      }
    }
    return integration;
  }

  private static IntegrationResponse run(IntegrationTemplate template, ConfigurationDescriptor cs, Object... pathsAndValues) {
    return template.execute(configure(template, cs, pathsAndValues), cs, CONTEXT);
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> records(IntegrationResponse response) {
    // Reports the error's title and detail when the call failed, before the result is cast.
    assertTrue(response.isSuccess(), () -> response.getError().getTitle() + ": " + response.getError().getDetail());
    // Unchecked cast: the records entry is taken as a list of field maps.
    return (List<Map<String, Object>>) response.getResult().get("records");
  }

  @Test
  void createRecordWithoutARequiredFieldIsRefused() {
    // Only FirstName is entered for a Contact, leaving a required field empty.
    IntegrationResponse response = run(new CreateRecordIntegrationTemplate(), usernamePasswordSystem("sf-password"),
        "object", "Contact", "objectMetadata/FirstName", "Ann");
    assertFalse(response.isSuccess());
    assertEquals("Bad Request", response.getError().getTitle());
    assertEquals("Salesforce error REQUIRED_FIELD_MISSING", response.getError().getMessage());
  }

  @Test
  void soqlBasicModeBuildsTheQuery() {
    // Basic mode: object, field, operator and value are chosen, and the template builds the query
    // from them.
    List<Map<String, Object>> records = records(run(new ExecuteSOQLIntegrationTemplate(), usernamePasswordSystem("sf-password"),
        "object", "Account", "fieldDropdown", "Name", "operatorDropdown", "=", "value", "Account 03"));
    assertEquals(1, records.size());
    // AnnualRevenue comes back as the number 30000.0, not as text.
    assertEquals(30000.0, records.get(0).get("AnnualRevenue"));
  }
}
