/*
 * Drives connected-system templates the way the designer does: it fetches a template's
 * configuration descriptor, fills it, tests the connection, saves a connected system, then fetches
 * and invokes an integration descriptor against it and checks the JSON result. designer, typed,
 * save, integration and invoke form that pipeline. typed puts back the @type wrappers for
 * expression and encrypted fields before anything is saved or invoked. The started server's host
 * and port are published as the suite.serverAndPort system property for the whole class. OAuth
 * systems are authorized by following their authorization URL through the callback before any
 * integration runs.
 */
package com.torneno.suite.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.encryption.AesCipher;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Outside services' templates (Google Translate, Vision, Natural Language, Azure LUIS, AWS ML), the HTTP placeholders, the
 * test templates and a client API, each from the start through the framework's functions against the stand-ins.
 */
class ExternalServiceJobsFromStartTest extends TemplateJobsTestBase {
  /**
   * Runs once before any test, so every template call in the class sees the property; the value is
   * host:port, for example localhost:8080 when the server listens on 8080.
   */
  @BeforeAll
  static void pointAtTheServer() {
    System.setProperty("suite.serverAndPort", "localhost:" + PlatformHost.port(server));
  }

  /**
   * System properties are global to the JVM, so clearing it after the last test keeps it from
   * leaking into other test classes in the same run.
   */
  @AfterAll
  static void clearServer() {
    System.clearProperty("suite.serverAndPort");
  }

  /** The connected system's descriptor with the template key the designer picks (the first). */
  static ObjectNode designer(String template, Map<String, Object> values) throws Exception {
    // The cast assumes the function answers with a JSON object; an ObjectNode is needed so the
    // template key can be written into it.
    ObjectNode descriptor = (ObjectNode) call("connectedsystems_getConnectedSystemConfigurationDescriptor", template);
    // The JSON pointer /0/key reads element 0 of the returned template list, so with two templates
    // only the first one's key is used.
    descriptor.put("connectedSystemTemplateKey", call("connectedsystems_getConnectedSystemTemplatesForConnectedSystem", template).at("/0/key").asText());
    return (ObjectNode) filled(descriptor, values);
  }

  /** The stored form as the platform keeps it: root expressions and encrypted texts keep their type, which JSON alone loses. */
  static JsonNode typed(JsonNode descriptor) throws Exception {
    // The stored form is patched in place below, while the UI-form descriptor is only read for its
    // #t markers.
    JsonNode stored = stored(descriptor);
    // Walks every root field of the UI form; each entry carries its type under #t and its value
    // under #v.
    descriptor.at("/state/root/#v").fields().forEachRemaining(e -> {
      // path rather than get means a field with no #t does not throw; its text is empty, so the
      // field is left as stored.
      String type = e.getValue().path("#t").asText();
      // Only these two types are rewrapped, for example an ENCRYPTED field apiKey holding X
      // becomes {"@type":"encryptedText","value":X}. valueToTree reads the stored value before set
      // replaces it, so the wrapper holds the old value and not itself.
      if (type.equals("EXPRESSION") || type.equals("ENCRYPTED")) {
        ((ObjectNode) stored.get("state")).set(e.getKey(), JSON.valueToTree(Map.of("@type",
            type.equals("EXPRESSION") ? "expression" : "encryptedText", "value", stored.at("/state/" + e.getKey()))));
      }
    });
    return stored;
  }

  /**
   * Saves a connected system through the objects endpoint and returns the uuid from the answer.
   * The caller's map is copied into a HashMap because Map.of maps are immutable and
   * configurationDescriptor must be added; a caller entry with that key is overwritten. The
   * template id serves as both the name and the integration type.
   */
  static String save(String template, JsonNode descriptor, Map<String, Object> sharedParameters) throws Exception {
    Map<String, Object> shared = new HashMap<>(sharedParameters);
    shared.put("configurationDescriptor", typed(descriptor));
    return post("/objects/connected-systems", Map.of("name", template, "integrationType", template, "sharedParameters", shared))
        .get("uuid").asText();
  }

  /**
   * Fetches a fresh integration descriptor for a saved connected system; null takes the place
   * where the Vision and AWS refresh calls pass an already filled descriptor followed by the
   * changed keys.
   */
  static JsonNode integration(String template, String cs) throws Exception {
    return call("connectedsystems_getIntegrationConfigurationDescriptor", template, null, cs);
  }

  /**
   * Runs an integration with the fixed integration uuid integration-1, the typed stored form of
   * the descriptor and the connected system's uuid. diagnostics true asks for the diagnostics the
   * Vision test inspects.
   */
  static JsonNode invoke(String template, String cs, JsonNode descriptor, boolean diagnostics) throws Exception {
    return call("connectedsystems_serviceInvoker_talsatra_internal", Map.of("uuid", "integration-1"), template, typed(descriptor), cs,
        diagnostics, Map.of());
  }

  /** Tests the connection of the designer's form (encrypted fields hold cipher text there). */
  static JsonNode connectionTest(String template, Map<String, Object> values) throws Exception {
    return call("connectedsystems_testConnection_talsatra_internal", template, designer(template, values));
  }

  /**
   * Builds a new client for each call that follows normal redirects (every redirect except HTTPS
   * to HTTP), posts the body to base plus path, and returns the body as text.
   */
  static HttpResponse<String> send(String path, HttpRequest.BodyPublisher body) throws Exception {
    return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        .send(HttpRequest.newBuilder(URI.create(base + path)).POST(body).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Saves a test OAuth connected system with the server's endpoints and client, and authorizes it through the callback. */
  static String authorizedOAuthSystem(String authorize, String token, String clientId, String clientSecret, String scope)
      throws Exception {
    String template = "system.[testOAuthConnectedSystemTemplate]";
    // The designer form gets both the client id and the secret encrypted, while the shared
    // authDetails keep the client id in plain text and encrypt only the secret.
    String cs = save(template, designer(template, Map.of("authEndpoint", authorize, "tokenEndpoint", token,
        "scope", scope, "clientId", AesCipher.encrypt(clientId), "clientSecret", AesCipher.encrypt(clientSecret))),
        Map.of("isCstOAuth", true, "authType", "OAuth 2.0", "authDetails", Map.of("clientId", clientId, "clientSecret",
            AesCipher.encrypt(clientSecret), "authUrl", authorize, "tokenUrl", token, "scope", scope)));
    // A GET on the authorization URL with redirects followed ends at the callback page, whose body
    // is kept.
    String callback = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build().send(HttpRequest.newBuilder(
        URI.create(call("get_oauth_authorization_url", cs).asText())).build(), HttpResponse.BodyHandlers.ofString()).body();
    // The page text is the assertion message, so a failed authorization shows what the callback
    // answered.
    assertTrue(callback.contains("Authorization finished"), callback);
    return cs;
  }

  @Test
  void googleTranslateTestsTheServiceAccountAndDetectsTheLanguage() throws Exception {
    String template = "plugin.[GoogleTranslate].[googleTranslate]";
    // The key from serviceAccountKey passes the connection test, while a key JSON whose type is
    // user fails it. Both are encrypted because the designer form holds cipher text.
    assertTrue(connectionTest(template, Map.of("serviceAccountKey", AesCipher.encrypt(serviceAccountKey()))).get("success").asBoolean());
    assertFalse(connectionTest(template, Map.of("serviceAccountKey", AesCipher.encrypt("{\"type\":\"user\"}"))).get("success").asBoolean());
    String cs = save(template, designer(template, Map.of("serviceAccountKey", AesCipher.encrypt(serviceAccountKey()))), Map.of());
    // An integration id extends the connected system id with the integration template and its
    // operation, here [detect] and READ.
    String detect = template + ".[detect].READ";
    JsonNode result = invoke(detect, cs, filled(integration(detect, cs), Map.of("inputKey", "Привет, мир")), false);
    // Each check passes result.toString() as its message, so a mismatch prints the whole answer; a
    // Russian greeting must be detected as ru.
    assertEquals("ru", result.at("/result/language").asText(), result.toString());
  }

  @Test
  void googleVisionAnalyzesADocumentImage() throws Exception {
    String template = "system.[google.vision]";
    assertTrue(connectionTest(template, Map.of("apiKey", AesCipher.encrypt("google-api-key"))).get("success").asBoolean());
    // A wrong key's connection test must report this exact error text, not just success false.
    assertEquals("The API key is not valid", connectionTest(template, Map.of("apiKey", AesCipher.encrypt("wrong"))).get("error").asText());
    String cs = save(template, designer(template, Map.of("apiKey", AesCipher.encrypt("google-api-key"))), Map.of());
    // An 8 by 8 image painted entirely red, so its one dominant color has a red channel of 255.
    BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D paint = red.createGraphics();
    paint.setColor(Color.RED);
    paint.fillRect(0, 0, 8, 8);
    // The PNG bytes stay in memory; they are uploaded below and later Base64-encoded to search the
    // diagnostics for them.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(red, "png", png);
    // Uploads the PNG as red.png into folder 1 and keeps the numeric id from the JSON answer; the
    // integration refers to the image by that id.
    int document = JSON.readTree(send("/documents?name=red.png&folder=1", HttpRequest.BodyPublishers.ofByteArray(png.toByteArray())).body())
        .get("id").asInt();

    String analyze = template + ".[analyze]";
    // Choosing DOCUMENT as the image source changes the form. The descriptor is first filled with
    // the source and then fetched again, naming imageSource as the changed field, before the
    // document id can be set.
    JsonNode descriptor = filled(integration(analyze, cs), Map.of("analysisType", "IMAGE_PROPERTIES", "imageSource", "DOCUMENT"));
    descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", analyze, descriptor, cs, List.of("imageSource"));
    // diagnostics is true here, so the final check also covers what the diagnostics contain.
    JsonNode result = invoke(analyze, cs, filled(descriptor, Map.of("imageDocument", document)), true);
    // The pointer reads the red channel of the first dominant color of the first response, 255 for
    // pure red.
    assertEquals(255, result.at("/result/responses/0/imagePropertiesAnnotation/dominantColors/colors/0/color/red").asInt(), result.toString());
    assertFalse(result.toString().contains(Base64.getEncoder().encodeToString(png.toByteArray())), "the diagnostics leave the image out");
  }

  @Test
  void googleNaturalLanguageFindsEntitiesAndSentimentAndRefusesAWrongKey() throws Exception {
    // Unlike the Vision id this one has no brackets; the same id serves as both the connected
    // system template and the integration.
    String template = "system.google.nl";
    assertTrue(connectionTest(template, Map.of("apiKey", AesCipher.encrypt("google-api-key"))).get("success").asBoolean());
    // One text map is reused for the good and the wrong connected system, so only the key differs
    // between the two invocations.
    Map<String, Object> text = Map.of("content", "We love the new Berlin office.", "extractEntities", true, "extractDocumentSentiment", true);
    String cs = save(template, designer(template, Map.of("apiKey", AesCipher.encrypt("google-api-key"))), Map.of());
    JsonNode result = invoke(template, cs, filled(integration(template, cs), text), false);
    assertEquals("Berlin", result.at("/result/entities/0/name").asText(), result.toString());
    assertEquals(1.0, result.at("/result/documentSentiment/score").asDouble());
    // The wrong key is not connection-tested here; it is saved and must surface as success false
    // when the integration is invoked.
    String wrong = save(template, designer(template, Map.of("apiKey", AesCipher.encrypt("wrong"))), Map.of());
    assertFalse(invoke(template, wrong, filled(integration(template, wrong), text), false).get("success").asBoolean());
  }

  @Test
  void luisListsTheAppsAndScoresTheQuery() throws Exception {
    String template = "system.azure.ml.luis";
    // starterKey and subscriptionKey are encrypted, while their regions stay plain text.
    Map<String, Object> keys = Map.of("starterKey", AesCipher.encrypt("luis-programmatic-key"), "starterKeyRegion", "westus",
        "subscriptionKey", AesCipher.encrypt("luis-endpoint-key"), "subscriptionKeyRegion", "westus");
    assertTrue(connectionTest(template, keys).get("success").asBoolean());
    String cs = save(template, designer(template, keys), Map.of());
    JsonNode descriptor = integration(template, cs);
    // The integration descriptor is built with the saved keys; the second choice of
    // LuisSharedProperties' first property must be Travel.
    assertEquals("Travel", descriptor.at("/types/LuisSharedProperties/properties/0/choices/1/name").asText(), descriptor.toString());
    JsonNode result = invoke(template, cs, filled(descriptor, Map.of("appId", "2d9e4f61-8c3b-4b7e-a5d0-6e1f2a3b4c22",
        "q", "What is the weather forecast in Paris")), false);
    assertEquals("GetWeather", result.at("/result/topScoringIntent/intent").asText(), result.toString());
  }

  @Test
  void awsMachineLearningPredictsWithTheModel() throws Exception {
    String template = "system.aws.ml";
    // accessKey is plain text and only secretAccessKey is encrypted.
    Map<String, Object> keys = Map.of("accessKey", "AKIASTANDIN", "secretAccessKey", AesCipher.encrypt("secret"), "region", "us-east-1");
    assertTrue(connectionTest(template, keys).get("success").asBoolean());
    String cs = save(template, designer(template, keys), Map.of());
    // Picking a model changes the form: the descriptor is filled with modelId and fetched again
    // with modelId as the changed field, which brings in the record to fill.
    JsonNode descriptor = call("connectedsystems_getIntegrationConfigurationDescriptor", template,
        filled(integration(template, cs), Map.of("modelId", "ml-house-prices")), cs, List.of("modelId"));
    // The record's fields sit one level below the root, so their #v values are set directly in the
    // UI form: rooms 3, area 80 and city capital.
    ObjectNode record = (ObjectNode) descriptor.at("/state/root/#v/record/#v");
    ((ObjectNode) record.get("rooms")).put("#v", 3);
    ((ObjectNode) record.get("area")).put("#v", 80);
    ((ObjectNode) record.get("city")).put("#v", "capital");
    JsonNode result = invoke(template, cs, descriptor, false);
    // Those three inputs must yield a predicted value of 290000.0.
    assertEquals(290000.0, result.at("/result/predictedValue").asDouble(), result.toString());
  }

  @Test
  void savedLuisAwsMlAndTestFormsReopen() throws Exception {
    // Maps each template id to one of its form keys: the LUIS region, the AWS region and the test
    // template's testConnection field. Each key gets the value westus.
    Map<String, String> regions = Map.of("system.azure.ml.luis", "starterKeyRegion", "system.aws.ml", "region", "test", "testConnection");
    // Map.of has no fixed iteration order, but each entry is checked on its own, so the order does
    // not matter.
    for (Map.Entry<String, String> saved : regions.entrySet()) {
      JsonNode stored = stored(designer(saved.getKey(), Map.of(saved.getValue(), "westus")));
      // The stored form is converted back to the UI form and passed as the previous state when the
      // descriptor is fetched again, which must keep the value.
      JsonNode reopened = call("connectedsystems_getConnectedSystemConfigurationDescriptor", saved.getKey(),
          call("connectedsystems_convertFromStoredFormToUIForm_talsatra_internal", stored));
      assertEquals("westus", reopened.at("/state/root/#v/" + saved.getValue() + "/#v").asText(), reopened.toString());
    }
  }

  @Test
  void httpAndOpenApiTemplatesAreListedButNotConfiguredByTheFramework() throws Exception {
    for (String template : List.of("system.http", "system.http.openapi")) {
      // Template info still answers for both ids, with the display names OpenAPI and HTTP.
      assertEquals(template.endsWith("openapi") ? "OpenAPI" : "HTTP",
          call("connectedsystems_getTemplateInfo_talsatra_internal", template).get("displayName").asText());
      // Posted as a raw JSON array through send, so the status code and error body can be read
      // directly.
      HttpResponse<String> descriptor = send("/functions/connectedsystems_getConnectedSystemConfigurationDescriptor",
          HttpRequest.BodyPublishers.ofString("[\"" + template + "\"]"));
      assertEquals(500, descriptor.statusCode());
      assertTrue(descriptor.body().contains("Not part of the template framework"), descriptor.body());
    }
  }

  @Test
  void mainTestTemplateTestsTheConnectionAndEchoesItsResponse() throws Exception {
    // The test template's testConnection value decides the outcome: success passes, and failure
    // reports the error text errorMessage.
    assertTrue(connectionTest("test", Map.of("testConnection", "success")).get("success").asBoolean());
    assertEquals("errorMessage", connectionTest("test", Map.of("testConnection", "failure")).get("error").asText());
    String cs = save("test", designer("test", Map.of("testConnection", "success")), Map.of());
    // The response field set in the integration form must come back unchanged under
    // /result/response.
    JsonNode result = invoke("test", cs, filled(integration("test", cs), Map.of("response", "echo me")), false);
    assertEquals("echo me", result.at("/result/response").asText(), result.toString());
  }

  @Test
  void oauthTestTemplateReadsWithItsTokenAndRetriesAfterRefreshingIt() throws Exception {
    String template = "system.[testOAuthConnectedSystemTemplate]";
    String oauth = base + "/stand-ins/oauth";
    String cs = authorizedOAuthSystem(oauth + "/authorize", oauth + "/token", "oauth-client-id", "oauth-client-secret", "read");

    String read = template + ".[testOAuthConnectedSystemTemplate]";
    // The read reports the token it used, which must not be empty.
    String token = invoke(read, cs, integration(read, cs), false).at("/result/token").asText();
    assertFalse(token.isEmpty());
    // With refresh true a new token is fetched, so the second read must report a different token
    // from the first.
    assertNotEquals(token, invoke(read, cs, filled(integration(read, cs), Map.of("refresh", true)), false).at("/result/token").asText());

    // Asks for a new token until its third attempt; each attempt mutates a fresh copy of the descriptor.
    JsonNode counter = JSON.readTree(("{'types':{'localType':{'name':'localType','properties':[{'key':'fieldToMutate','type':'INTEGER'},"
        + "{'key':'booleanField','type':'BOOLEAN'}]}},'state':{'root':{'#t':'#/types/localType','#e':[],'#v':{"
        + "'fieldToMutate':{'#t':'INTEGER','#e':[],'#v':0},'booleanField':{'#t':'BOOLEAN','#e':[],'#v':false}}}}}").replace('\'', '"'));
    // The arguments go to the write reaction directly as a JSON array built from an Object array,
    // under integration-2, with the counter descriptor typed first. The single quotes in the
    // counter text were turned into double quotes above.
    JsonNode written = post("/reactions/system.integration.serviceInvokerWrite", new Object[] {Map.of("uuid", "integration-2"),
        template + ".[testMutatingOAuthIntegrationTemplate]", typed(counter), cs, false, Map.of()});
    // fieldToMutate starts at 0, and each of the three attempts increments its own fresh copy, so
    // the value returned is 1, not 3.
    assertEquals(1, written.at("/result/value").asInt(), written.toString());
  }

  @Test
  void oauthTestTemplateReadsTheSalesforceLimitsWithTheOrgsToken() throws Exception {
    String salesforce = base + "/stand-ins/salesforce/services/oauth2";
    String cs = authorizedOAuthSystem(salesforce + "/authorize", salesforce + "/token", "sf-client-id", "sf-client-secret", "api");
    // This id uses [testOAuthIntegrationTemplate], a different integration of the same OAuth test
    // template than the token reads above.
    String limits = "system.[testOAuthConnectedSystemTemplate].[testOAuthIntegrationTemplate]";
    // oAuthSystems is set to SalesForce System, the system authorized above with the sf client.
    JsonNode result = invoke(limits, cs, filled(integration(limits, cs), Map.of("oAuthSystems", "SalesForce System")), false);
    assertEquals(15000, result.at("/result/DailyApiRequests/Max").asInt(), result.toString());
    // Max must be 15000 and Remaining must be below it.
    assertTrue(result.at("/result/DailyApiRequests/Remaining").asInt() < 15000, result.toString());
  }

  @Test
  void helloWorldClientApiGetsTheConnectedSystemAndThePayload() throws Exception {
    String cs = save("helloWorld", designer("helloWorld", Map.of("secretValue", AesCipher.encrypt("open sesame"))), Map.of());
    // Posts a JSON body to the connected system's client API, addressed by uuid and API name; the
    // secret was stored encrypted.
    HttpResponse<String> response = send("/client-apis/" + cs + "/helloWorldClientApi", HttpRequest.BodyPublishers.ofString("{\"ask\":\"where\"}"));
    assertEquals(200, response.statusCode(), response.body());
    // Compared as JSON trees, so key order and spacing do not matter. The answer must hold the
    // decrypted Secret Value next to the posted payload under yourData.
    assertEquals(JSON.readTree("{\"Secret Value\":\"open sesame\",\"yourData\":{\"ask\":\"where\"}}"), JSON.readTree(response.body()));
  }
}
