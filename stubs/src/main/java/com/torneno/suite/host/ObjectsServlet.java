// Stand-in for the platform: the object designer's save and read of connected systems, through the
// project's object type.
//   POST /suite/objects/connected-systems      body: {"name", "description", "integrationType",
//        "sharedParameters": {...}, "logoChoice", "logoId", "id" (for a new version)}
//        answers {"id", "uuid", "version"}
//   GET  /suite/objects/connected-systems/{uuid} answers the definition in the same form.
package com.torneno.suite.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torneno.connectedsystems.ConnectedSystemObjectType;
import com.torneno.core.API;
import com.torneno.object.action.create.ObjectSaveResult;
import com.torneno.object.exceptions.TalsatraObjectActionException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.ConnectedSystemDefinition;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

final class ObjectsServlet extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String CONNECTED_SYSTEMS = "/connected-systems";

  private final transient ApplicationContext context;

  ObjectsServlet(ApplicationContext context) {
    this.context = context;
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (!CONNECTED_SYSTEMS.equals(request.getPathInfo())) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    JsonNode body = JSON.readTree(request.getInputStream());
    ConnectedSystemDefinition definition = new ConnectedSystemDefinition(context.getBean(TypeService.class));
    definition.setId(body.hasNonNull("id") ? body.get("id").asLong() : null);
    definition.setUuid(text(body, "uuid"));
    definition.setName(text(body, "name"));
    definition.setDescription(text(body, "description"));
    definition.setIntegrationType(text(body, "integrationType"));
    definition.setLogoChoice(text(body, "logoChoice"));
    definition.setLogoId(body.hasNonNull("logoId") ? body.get("logoId").asLong() : null);
    definition.setSharedParameters(API.valueToTypedValue(FunctionsServlet.toValue(body.path("sharedParameters"))));
    try {
      ObjectSaveResult result = context.getBean(ConnectedSystemObjectType.class).save(definition);
      ObjectNode answer = JSON.createObjectNode();
      answer.put("id", result.getId());
      answer.put("uuid", result.getUuid());
      answer.put("version", result.getVersion());
      write(response, HttpServletResponse.SC_OK, answer);
    } catch (TalsatraObjectActionException e) {
      write(response, HttpServletResponse.SC_BAD_REQUEST, JSON.createObjectNode().put("error", e.getMessage()));
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo();
    if (path == null || !path.startsWith(CONNECTED_SYSTEMS + "/")) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try {
      ConnectedSystemDefinition definition = context.getBean(ConnectedSystemObjectType.class)
          .read(path.substring(CONNECTED_SYSTEMS.length() + 1));
      ObjectNode answer = JSON.createObjectNode();
      answer.put("id", definition.getId());
      answer.put("uuid", definition.getUuid());
      answer.put("name", definition.getName());
      answer.put("description", definition.getDescription());
      answer.put("integrationType", definition.getIntegrationType());
      answer.put("logoChoice", definition.getLogoChoice());
      answer.put("logoId", definition.getLogoId());
      answer.put("version", definition.getVersion());
      answer.put("latestVersionNumber", definition.getLatestVersionNumber());
      answer.set("sharedParameters", FunctionsServlet.toJson(API.typedValueToValue(definition.getSharedParameters())));
      write(response, HttpServletResponse.SC_OK, answer);
    } catch (TalsatraObjectActionException e) {
      write(response, HttpServletResponse.SC_NOT_FOUND, JSON.createObjectNode().put("error", e.getMessage()));
    }
  }

  private static String text(JsonNode body, String field) {
    return body.hasNonNull(field) ? body.get(field).asText() : null;
  }

  private static void write(HttpServletResponse response, int status, JsonNode body) throws IOException {
    response.setStatus(status);
    response.setContentType("application/json");
    response.getWriter().write(JSON.writeValueAsString(body));
  }
}
