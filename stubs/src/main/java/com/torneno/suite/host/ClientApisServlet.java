// Stand-in for the platform: its client API endpoint (toggle clientApi.enabled), which an interface
// component calls. POST /suite/client-apis/{connectedSystemUuid}/{clientApiName} with a JSON object
// (the payload): finds the client API of the connected system's template through the framework's
// ClientApiRegistryAdapter, hands it the connected system's configuration (stored form to Java form)
// and the payload, and answers the ClientApiResponse's result as JSON; an unknown connected system
// answers 404, a failure (an unknown client API too) 500 with its message.
package com.torneno.suite.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talsatra.connectedsystems.templateframework.sdk.ClientApiRequest;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.clientapi.ClientApiRegistryAdapter;
import com.torneno.connectedsystems.templateframework.functions.ExecutionContextFactory;
import com.torneno.connectedsystems.templateframework.functions.v2.ClientApiDescriptor;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.DefaultSession;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

final class ClientApisServlet extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final ApplicationContext context;

  ClientApisServlet(ApplicationContext context) {
    this.context = context;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String[] path = String.valueOf(request.getPathInfo()).replaceFirst("^/", "").split("/", 2);
    Map<String, Object> payload = JSON.readValue(request.getInputStream(), Map.class);
    response.setContentType("application/json");
    ConnectedSystemData cs = context.getBean(ConnectedSystemService.class).getConnectedSystemByUuid(path[0]).orElse(null);
    if (cs == null || path.length < 2) {
      response.setStatus(404);
      JSON.writeValue(response.getOutputStream(), Map.of("error", "No connected system or client API in " + request.getPathInfo()));
      return;
    }
    try {
      ClientApiDescriptor clientApi = context.getBean(ClientApiRegistryAdapter.class).getClientApiDescriptor(cs.getConnectedSystemTemplateId(), path[1]);
      ConfigurationDescriptor configuration = context.getBean(Convert.class).fromStoredForm().toJavaConfigurationForm()
          .convertConfigurationDescriptor(cs.getConfigurationDescriptor());
      JSON.writeValue(response.getOutputStream(), clientApi.createInstance().execute(new ClientApiRequest(configuration, payload),
          context.getBean(ExecutionContextFactory.class).getExecutionContextForConnectedSystem(DefaultSession.getDefaultSession(),
              cs.getConnectedSystemTemplateId(), false)).getResult());
    } catch (RuntimeException e) {
      response.setStatus(500);
      JSON.writeValue(response.getOutputStream(), Map.of("error", String.valueOf(e.getMessage())));
    }
  }
}
