package com.torneno.connectedsystems.templateframework.templates.google.vision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templates.TemplateTestContext;
import com.torneno.suite.standins.GoogleVisionStandIn;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Google Vision connected system and its analyze integration against the Vision stand-in. */
class GoogleVisionTest {
  private static final TemplateTestContext CONTEXT = new TemplateTestContext(null);
  private static Server server;

  @BeforeAll
  static void start() throws Exception {
    server = new Server(0);
    ServletContextHandler handler = new ServletContextHandler();
    handler.addServlet(GoogleVisionStandIn.class, "/google-vision/*");
    server.setHandler(handler);
    server.start();
    System.setProperty("google.vision.url", "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/google-vision");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static ConfigurationDescriptor connectedSystem(String apiKey) {
    ConfigurationDescriptor form = new VisionConnectedSystemTemplate().getConfigurationDescriptor(null, null, CONTEXT);
    form.getRootState().setValueAtPath(new PropertyPath("apiKey"), apiKey);
    return form;
  }

  @Test
  void connectionTestChecksTheApiKey() {
    assertTrue(new VisionConnectedSystemTemplate().testConnection(connectedSystem("google-api-key"), CONTEXT).isSuccess());
    assertFalse(new VisionConnectedSystemTemplate().testConnection(connectedSystem("wrong"), CONTEXT).isSuccess());
  }

  @Test
  void analyzesADocumentImage() throws Exception {
    BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        red.setRGB(x, y, Color.RED.getRGB());
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(red, "png", png);
    ConfigurationDescriptor csForm = connectedSystem("google-api-key");
    VisionIntegrationTemplate integration = new VisionIntegrationTemplate(null);

    ConfigurationDescriptor form = integration.getConfigurationDescriptor(null, csForm, null, CONTEXT);
    form.getRootState().setValueAtPath(new PropertyPath("analysisType"), AnalysisType.IMAGE_PROPERTIES.name())
        .setValueAtPath(new PropertyPath("imageSource"), ImageSource.DOCUMENT.name());
    form = integration.getConfigurationDescriptor(form, csForm, new PropertyPath("imageSource"), CONTEXT);
    PropertyState root = form.getRootState();
    root.setValueAtPath(new PropertyPath("imageDocument"),
        new Document(5, new ByteArrayInputStream(png.toByteArray()), "png", "red.png", png.size(), null));

    IntegrationResponse response = new VisionIntegrationTemplate(new com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient(CONTEXT))
        .execute(form, csForm, CONTEXT);

    assertTrue(response.isSuccess(), () -> String.valueOf(response.getError()));
    Map<String, Object> annotation = (Map<String, Object>) ((List<Map<String, Object>>) response.getResult().get("responses")).get(0);
    Map<String, Object> color = (Map<String, Object>) ((List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>)
        annotation.get("imagePropertiesAnnotation")).get("dominantColors")).get("colors")).get(0).get("color");
    assertEquals(255, color.get("red"));
    String request = String.valueOf(response.getIntegrationDesignerDiagnostic().getData());
    assertFalse(request.contains(java.util.Base64.getEncoder().encodeToString(png.toByteArray())), "the diagnostics leave the image content out");
  }
}
