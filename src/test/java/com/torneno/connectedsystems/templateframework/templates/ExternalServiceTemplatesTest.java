package com.torneno.connectedsystems.templateframework.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.templates.aws.aml.AmazonMachineLearningClientFactory;
import com.torneno.connectedsystems.templateframework.templates.aws.aml.AmlConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.aws.aml.AmlConnectionTester;
import com.torneno.connectedsystems.templateframework.templates.azure.ml.luis.LuisClient;
import com.torneno.connectedsystems.templateframework.templates.azure.ml.luis.LuisConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.google.nl.GoogleCloudNLTemplate;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.torneno.connectedsystems.templates.TemplateTestContext;
import com.torneno.suite.host.PlatformHost;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The built-in templates of outside services (Google NL, Azure LUIS, AWS ML) against the start's stand-ins. */
class ExternalServiceTemplatesTest {
  static final ExecutionContext CONTEXT = new TemplateTestContext(null);
  private static Server server;

  @BeforeAll
  static void start() throws Exception {
    server = PlatformHost.start(0);
    String standIns = "http://localhost:" + PlatformHost.port(server) + "/suite/stand-ins";
    System.setProperty("google.nl.url", standIns + "/google-nl");
    System.setProperty("azure.luis.url", standIns + "/luis/%s");
    System.setProperty("azure.cognitive.url", standIns + "/luis");
    System.setProperty("aws.ml.url", standIns + "/aws-ml/%s");
    System.setProperty("aws.ml.realtime.url", standIns + "/aws-ml/%s/realtime");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** The descriptor with these root values set, refreshed as the designer does after an edit. */
  static ConfigurationDescriptor edit(com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate template,
      ConfigurationDescriptor descriptor, Map<String, Object> values) {
    PropertyState root = descriptor.getRootState();
    values.forEach((key, value) -> root.setValueAtPath(new PropertyPath(key), value));
    return template.getConfigurationDescriptor(descriptor, new PropertyPath(values.keySet().iterator().next()), CONTEXT);
  }

  @Test
  void googleNaturalLanguageAnalysesTheText() {
    GoogleCloudNLTemplate template = new GoogleCloudNLTemplate();
    ConfigurationDescriptor descriptor = edit(template, template.getConfigurationDescriptor(null, null, CONTEXT),
        Map.of("apiKey", "google-api-key", "content", "We love the new Berlin office.", "extractEntities", true,
            "extractDocumentSentiment", true));
    assertTrue(template.testConnection(descriptor, CONTEXT).isSuccess());
    IntegrationResponse response = template.execute(descriptor, CONTEXT);
    assertEquals("Berlin", ((Map<?, ?>) ((List<?>) response.getResult().get("entities")).get(0)).get("name"));
    assertEquals(1.0, ((Map<?, ?>) response.getResult().get("documentSentiment")).get("score"));
    IntegrationResponse refused = template.execute(edit(template, descriptor, Map.of("apiKey", "wrong")), CONTEXT);
    assertFalse(refused.isSuccess());
  }

  @Test
  void luisListsAppsAndScoresTheQuery() {
    LuisConnectedSystemTemplate template = new LuisConnectedSystemTemplate(proxy -> new LuisClient(new CstfHttpClient(proxy)));
    ConfigurationDescriptor descriptor = edit(template, template.getConfigurationDescriptor(null, null, CONTEXT),
        Map.of("starterKey", "luis-programmatic-key", "starterKeyRegion", "westus", "subscriptionKey", "luis-endpoint-key",
            "subscriptionKeyRegion", "westus"));
    assertTrue(descriptor.getRootState().getErrors() == null || descriptor.getRootState().getErrors().isEmpty());
    assertTrue(template.testConnection(descriptor, CONTEXT).isSuccess());
    descriptor = edit(template, descriptor, Map.of("appId", "2d9e4f61-8c3b-4b7e-a5d0-6e1f2a3b4c22",
        "q", "What is the weather forecast in Paris"));
    IntegrationResponse response = template.execute(descriptor, CONTEXT);
    assertEquals("GetWeather", ((Map<?, ?>) response.getResult().get("topScoringIntent")).get("intent"));
  }

  @Test
  void awsMachineLearningPredictsWithTheModel() {
    AmazonMachineLearningClientFactory clients = new AmazonMachineLearningClientFactory();
    AmlConnectedSystemTemplate template = new AmlConnectedSystemTemplate(clients, new AmlConnectionTester(clients),
        date -> String.valueOf(date.getTime()));
    ConfigurationDescriptor descriptor = edit(template, template.getConfigurationDescriptor(null, null, CONTEXT),
        Map.of("accessKey", "AKIASTANDIN", "secretAccessKey", "secret", "region", "us-east-1"));
    assertTrue(template.testConnection(descriptor, CONTEXT).isSuccess());
    descriptor = edit(template, descriptor, Map.of("modelId", "ml-house-prices"));
    PropertyState record = descriptor.getRootState().getPropertyStateAtPath(new PropertyPath("record"));
    record.setValueAtPath(new PropertyPath("rooms"), "3");
    record.setValueAtPath(new PropertyPath("area"), "80");
    record.setValueAtPath(new PropertyPath("city"), "capital");
    IntegrationResponse response = template.execute(descriptor, CONTEXT);
    assertTrue(response.isSuccess());
    assertEquals(290000.0, ((Number) response.getResult().get("predictedValue")).doubleValue());
  }
}
