/*
 * Exercises the PATCH connected-system endpoint through a MockMvc stack built like the served one:
 * a root Spring context with the connected-system service, feature toggles and encryption, and a
 * child web context with the API config, controller and exception handler. Before each test the
 * toggle is switched on through a system property and a connected system is created whose form has
 * two properties the API may change and one it may not. Tests check the status and error code of
 * each refused request and that nothing was saved; contexts and the property are torn down after
 * every test.
 */
package com.torneno.connectedsystems.v1.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.connectedsystems.templateframework.functions.GetConnectedSystemConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.suite.host.ApiWebSpringConfig;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentRoleMap;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.connectedsystems.v1.config.ConnectedSystemAPISpringConfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;


import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * PATCH /suite/api/v1/connected-systems/{uuid} through the web context the start serves on
 * /suite/api (the API config, its controller and exception advice), over a connected system saved
 * through the ConnectedSystemService. The framework's converter, toggles, descriptor function and
 * registry are handed through to the haul stand-ins unused, so they are mocks here.
 */
class ConnectedSystemUpdateApiTest {
  /**
   * System property key of the endpoint's feature toggle; start sets it true and one test turns it
   * off to get FEATURE_TOGGLED_OFF.
   */
  private static final String TOGGLE = "ae.integration-services.system-api-connected-system-credentials";

  /**
   * Root context, closed after each test; the web context built in start is its child.
   */
  private AnnotationConfigApplicationContext root;
  private MockMvc mvc;
  private ConnectedSystemService service;
  private String uuid;

  /**
   * Imports the real service, toggle and encryption configs and supplies the framework beans they
   * need as Mockito mocks.
   */
  @Configuration
  @Import({ConnectedSystemServiceSpringConfig.class, EngFeatureTogglesSpringConfig.class, EncryptionSpringConfig.class})
  static class RootConfig {
    @Bean
    Convert convert() {
      return Mockito.mock(Convert.class);
    }

    @Bean
    ConnectedSystemFeatureToggles connectedSystemFeatureToggles() {
      return Mockito.mock(ConnectedSystemFeatureToggles.class);
    }

    @Bean
    GetConnectedSystemConfigurationDescriptor getConnectedSystemConfigurationDescriptor() {
      return Mockito.mock(GetConnectedSystemConfigurationDescriptor.class);
    }

    @Bean
    ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry() {
      return Mockito.mock(ConnectedSystemTemplateRegistry.class);
    }

    @Bean
    ConnectedSystemIcfPropertyGenerator connectedSystemIcfPropertyGenerator(InternalEncryptionService internal,
        EncryptionService encryption, FeatureToggleClient toggles) {
      // Built on the real encryption services and toggle client; the four nulls are collaborators
      // these tests do not supply.
      return new ConnectedSystemIcfPropertyGenerator(internal, encryption, null, null, null, null, toggles);
    }
  }

  @BeforeEach
  void start() {
    // Set before the contexts refresh and cleared in stop, so the value never carries over to
    // another test.
    System.setProperty(TOGGLE, "true");
    root = new AnnotationConfigApplicationContext(RootConfig.class);
    AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
    // The parent link lets web beans such as the controller obtain the service and toggles from
    // the root context.
    web.setParent(root);
    // A web application context needs a servlet context before refresh; a MockServletContext
    // serves.
    web.setServletContext(new MockServletContext());
    web.register(ApiWebSpringConfig.class, ConnectedSystemAPISpringConfig.class, ConnectedSystemController.class,
        ConnectedSystemUpdateAPIExceptionHandler.class);
    web.refresh();
    // setThrowExceptionIfNoHandlerFound makes an unmatched request raise NoHandlerFoundException
    // instead of a plain 404, so exception handling can answer it.
    mvc = MockMvcBuilders.webAppContextSetup(web)
        .addDispatcherServletCustomizer(dispatcher -> dispatcher.setThrowExceptionIfNoHandlerFound(true))
        .build();

    service = root.getBean(ConnectedSystemService.class);
    // Stored form: a Pool type whose maxConnections and staging are marked isImportCustomizable
    // true and whose connectionUrl is marked false, with the state starting at 10, false and a
    // PostgreSQL URL.
    String json = "{\"configurationDescriptor\":{\"types\":{\"Pool\":{\"name\":\"Pool\",\"properties\":["
        + "{\"key\":\"maxConnections\",\"type\":\"INTEGER\",\"isImportCustomizable\":true},"
        + "{\"key\":\"staging\",\"type\":\"BOOLEAN\",\"isImportCustomizable\":true},"
        + "{\"key\":\"connectionUrl\",\"type\":\"STRING\",\"isImportCustomizable\":false}]}},"
        + "\"state\":{\"#t\":\"#/types/Pool\",\"maxConnections\":10,\"staging\":false,\"connectionUrl\":\"jdbc:postgresql://127.0.0.1/test\"}}}";
    // The JSON is parsed as a dictionary and becomes the typed value the connected system holds.
    ConnectedSystem cs = new ConnectedSystem(API.valueToTypedValue(Type.DICTIONARY.fromJson(json)), null, null);
    cs.setName("Orders database");
    cs.setIntegrationType("plugin.[DataSource].postgres");
    // Saving through the service assigns the uuid the requests target; the last test expects its
    // current version to be 0.
    uuid = service.create(cs, null).getUuid();
  }

  @AfterEach
  void stop() {
    // Clears the toggle, including the false one test sets.
    System.clearProperty(TOGGLE);
    root.close();
  }

  private static MockHttpServletRequestBuilder api(MockHttpServletRequestBuilder builder) {
    // Splits the URI into context path /suite and servlet path /api, so the dispatcher maps the
    // remainder, /v1/connected-systems/..., as it would for a served request.
    return builder.contextPath("/suite").servletPath("/api");
  }

  private MockHttpServletRequestBuilder patchJson(String id, String body) {
    return api(patch("/suite/api/v1/connected-systems/" + id)).contentType(MediaType.APPLICATION_JSON).content(body);
  }

  /**
   * Asserts the status, showing the body on failure, parses the body as JSON, and for any status
   * other than 200 also checks the shared error title.
   */
  private JsonNode expect(int status, MockHttpServletRequestBuilder request) throws Exception {
    MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
    assertEquals(status, response.getStatus(), response.getContentAsString());
    JsonNode body = new ObjectMapper().readTree(response.getContentAsString());
    if (status != 200) {
      assertEquals("An error has occurred", body.get("title").asText());
    }
    return body;
  }

  @Test
  void aUserTheRoleMapMakesOnlyAViewerMayNotUpdate() throws Exception {
    ContentRoleMap roleMap = new ContentRoleMap();
    roleMap.addUser(ContentRoleMap.VIEWERS, "reader");
    // Saves a new version whose role map lists reader only among the viewers.
    service.createVersion(service.getVersion(uuid, ContentConstants.VERSION_CURRENT), roleMap);
    // Copies every system property so the finally block can restore them and drop the user name
    // and access level set here.
    Properties settings = (Properties) System.getProperties().clone();
    System.setProperty("current.user.name", "reader");
    System.setProperty("current.user.accessLevel", "2");
    try {
      // The viewer is refused with 401 and AUTHZ_INSUFFICIENT_PRIVILEGES.
      assertEquals("AUTHZ_INSUFFICIENT_PRIVILEGES", expect(401, patchJson(uuid, "{\"maxConnections\": 5}")).get("error").asText());
    } finally {
      System.setProperties(settings);
    }
  }

  @Test
  void eachErrorBranchAnswersItsStatusAndErrorCode() throws Exception {
    // A request with no body at all is malformed.
    assertEquals("CONNECTED_SYSTEM_API_MALFORMED_REQUEST", expect(400, api(patch("/suite/api/v1/connected-systems/" + uuid)).contentType(MediaType.APPLICATION_JSON)).get("error").asText());
    // connectionUrl is marked not import-customizable, so a change to it is refused.
    assertEquals("CONNECTED_SYSTEM_INVALID_PROPERTY_CREATE", expect(400, patchJson(uuid, "{\"connectionUrl\": \"jdbc:mysql://x\"}")).get("error").asText());
    // Both zero and the fraction 0.6 are refused for the integer maxConnections.
    assertEquals("CONNECTED_SYSTEM_API_INVALID_VALUE_FORMAT", expect(400, patchJson(uuid, "{\"maxConnections\": 0}")).get("error").asText());
    assertEquals("CONNECTED_SYSTEM_API_INVALID_VALUE_FORMAT", expect(400, patchJson(uuid, "{\"maxConnections\": 0.6}")).get("error").asText());
    // An explicit null counts as a missing property.
    assertEquals("CONNECTED_SYSTEM_API_MISSING_PROPERTY", expect(400, patchJson(uuid, "{\"maxConnections\": null}")).get("error").asText());
    assertEquals("CONNECTED_SYSTEM_API_INVALID_VALUE_FORMAT", expect(400, patchJson(uuid, "{\"staging\": \"maybe\"}")).get("error").asText());
    // An unknown uuid answers 400, not 404.
    assertEquals("CONNECTED_SYSTEM_NOT_FOUND", expect(400, patchJson("no-such-uuid", "{\"maxConnections\": 5}")).get("error").asText());
    // A text body answers 415 and a GET on the path 405, both as JSON error bodies.
    assertEquals("CONNECTED_SYSTEM_API_INVALID_CONTENT_TYPE", expect(415, api(patch("/suite/api/v1/connected-systems/" + uuid)).contentType(MediaType.TEXT_PLAIN).content("maxConnections=5")).get("error").asText());
    assertEquals("CONNECTED_SYSTEM_API_INVALID_HTTP_METHOD", expect(405, api(get("/suite/api/v1/connected-systems/" + uuid))).get("error").asText());
    // With the toggle off, even a valid change answers 403.
    System.setProperty(TOGGLE, "false");
    assertEquals("FEATURE_TOGGLED_OFF", expect(403, patchJson(uuid, "{\"maxConnections\": 5}")).get("error").asText());

    // After every refused request the system is still at version 0, so none of them saved a new
    // version.
    assertEquals(0, service.getVersion(uuid, ContentConstants.VERSION_CURRENT).getVersionId());
  }
}
