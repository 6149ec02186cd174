package com.torneno.connectedsystems.templates.googletranslate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templates.TemplateTestContext;
import com.torneno.connectedsystems.templates.googletranslate.integrations.DetectIntegration;
import com.torneno.connectedsystems.templates.googletranslate.integrations.TranslateIntegration;
import com.torneno.suite.host.PlatformHost;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Google Translate connected system and its integrations against the start's stand-in. */
class GoogleTranslateTest {
  private static final TemplateTestContext CONTEXT = new TemplateTestContext(null);
  private static Server server;
  private static String standIn;

  @BeforeAll
  static void start() throws Exception {
    server = PlatformHost.start(0);
    standIn = "http://localhost:" + PlatformHost.port(server) + "/suite/stand-ins/google-translate";
    System.setProperty("google.translate.host", standIn);
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** A service account's JSON key with a fresh RSA key whose token_uri is the stand-in's. */
  static String serviceAccountKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\\n"
        + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
        + "\\n-----END PRIVATE KEY-----\\n";
    return "{\"type\":\"service_account\",\"project_id\":\"p\",\"private_key_id\":\"k1\",\"private_key\":\"" + pem
        + "\",\"client_email\":\"translator@p.iam.gserviceaccount.com\",\"client_id\":\"1\",\"token_uri\":\""
        + standIn + "/token\"}";
  }

  private static ConfigurationDescriptor connectedSystem(String key) {
    ConfigurationDescriptor empty = new GoogleTranslateConnectedSystem().getConfigurationDescriptor(null, null, CONTEXT);
    return SimpleConfiguration.from(empty, null, CONTEXT).setValue("serviceAccountKey", key).toConfiguration();
  }

  private static ConfigurationDescriptor integration(com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate template,
      ConfigurationDescriptor cs, Map<String, Object> values) {
    ConfigurationDescriptor loaded = template.getConfigurationDescriptor(null, cs, null, CONTEXT);
    SimpleConfiguration configuration = SimpleConfiguration.from(loaded, null, CONTEXT);
    values.forEach(configuration::setValue);
    return configuration.toConfiguration();
  }

  @Test
  void testConnectionTranslatesWithTheServiceAccount() throws Exception {
    GoogleTranslateConnectedSystem cs = new GoogleTranslateConnectedSystem();
    assertTrue(cs.testConnection(connectedSystem(serviceAccountKey()), CONTEXT).isSuccess());
    assertFalse(cs.testConnection(connectedSystem("{\"type\":\"user\"}"), CONTEXT).isSuccess());
  }

  @Test
  void translateAndDetect() throws Exception {
    ConfigurationDescriptor cs = connectedSystem(serviceAccountKey());
    TranslateIntegration translate = new TranslateIntegration();
    ConfigurationDescriptor request = integration(translate, cs,
        Map.of("inputKey", "Hello, my friend!", "targetLanguage", "fr"));
    IntegrationResponse translated = translate.execute(request, cs, CONTEXT);
    assertEquals("Bonjour, mon ami!", translated.getResult().get("translatedText"));
    assertEquals("en", translated.getResult().get("sourceLanguage"));

    DetectIntegration detect = new DetectIntegration();
    IntegrationResponse detected = detect.execute(integration(detect, cs, Map.of("inputKey", "Привет, мир")), cs, CONTEXT);
    assertEquals("ru", detected.getResult().get("language"));
  }
}
