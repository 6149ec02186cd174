// Stand-in for the platform: the interface engine's part in running a reaction.
// POST /suite/reactions/{key} with a JSON array of arguments: finds the ReactionFunction bean of that
// key, turns the arguments into Values as the functions route does, calls activate, and answers the
// result as JSON; an unknown key answers 404, a failure 500 with its message.
package com.torneno.suite.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.core.expr.reaction.ReactionFunction;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

final class ReactionsServlet extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final Collection<ReactionFunction> reactions;

  ReactionsServlet(ApplicationContext context) {
    this.reactions = context.getBeansOfType(ReactionFunction.class).values();
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String key = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "");
    ReactionFunction reaction = reactions.stream()
        .filter(r -> key.equals(r.getKey())).findFirst().orElse(null);
    JsonNode args = JSON.readTree(request.getInputStream());
    response.setContentType("application/json");
    if (reaction == null || args == null || !args.isArray()) {
      response.setStatus(reaction == null ? 404 : 400);
      JSON.writeValue(response.getOutputStream(), JSON.createObjectNode().put("error",
          reaction == null ? "No reaction " + key : "The body must be a JSON array of arguments"));
      return;
    }
    try {
      JsonNode body = FunctionsServlet.toJson(reaction.activate(FunctionsServlet.toValues(args)));
      JSON.writeValue(response.getOutputStream(), body);
    } catch (RuntimeException e) {
      response.setStatus(500);
      JSON.writeValue(response.getOutputStream(), JSON.createObjectNode().put("error", String.valueOf(e.getMessage())));
    }
  }
}
