/*
 * Integration template that POSTs the configured input text to the configured URL and returns the
 * response body. getConfigurationDescriptor defines two text properties, URL and input. execute
 * reads both from the root state, builds a CstfHttpClient from the context's proxy data and hands
 * the call to the inner WriteTemplateClient. That client writes request and response diagnostics
 * into two maps it shares with the outer class. A 200 status yields a success map keyed by
 * RESULT_KEY, other statuses and I/O failures become error responses, and the client is closed in
 * every case.
 */
package com.torneno.connectedsystems.templateframework.registry.v2.strategy.test;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpRequestResponseUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class TestWriteIntegrationTemplate implements IntegrationTemplate {


  public static final String RESULT_KEY = "result";
  public static final String INPUT_FIELD_KEY = "inputFieldKey";
  public static final String URL_KEY = "urlKey";
  /**
   * These per-instance diagnostic maps are never cleared, so on a reused instance entries from
   * earlier calls stay unless a later call writes the same key.
   */
  @SuppressWarnings("squid:S1948")
  private Map<String, Object> requestTabDiagnostic = new LinkedHashMap<>();
  @SuppressWarnings("squid:S1948")
  private Map<String, Object> responseTabDiagnostic = new LinkedHashMap<>();

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor integrationConfigDescriptor,
                                                            ConfigurationDescriptor connectedSystemConfigDescriptor,
                                                            PropertyPath updatedProperty,
                                                            ExecutionContext executionContext) {
    // Returning the incoming descriptor keeps values the user has entered; default state is built
    // only when none exists yet.
    if (integrationConfigDescriptor != null) {
      return integrationConfigDescriptor;
    }

    LocalTypeDescriptor localType = DomainSpecificLanguage.type()
        .name("testTemplateOneType")
        .properties(
            DomainSpecificLanguage.textProperty().key(URL_KEY).label("URL").build(),
            DomainSpecificLanguage.textProperty().key(INPUT_FIELD_KEY).label("Input").build())
        .build();

    StateGenerator stateGenerator = new StateGenerator(localType);
    PropertyState propertyState = stateGenerator.generateDefaultState(localType);

    return ConfigurationDescriptor.builder()
        .withState(propertyState)
        .withTypes(localType)
        .build();
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor integrationConfigDescriptor,
                                     ConfigurationDescriptor connectedSystemConfigDescriptor,
                                     ExecutionContext executionContext) {
    PropertyState rootState = integrationConfigDescriptor.getRootState();
    String testInput = (String) rootState.getValueAtPath(new PropertyPath(INPUT_FIELD_KEY));
    String urlEndpoint = (String) rootState.getValueAtPath(new PropertyPath(URL_KEY));

    ProxyConfigurationData proxyConfigurationData = executionContext.getProxyConfigurationData();
    CstfHttpClient cstfHttpClient = new CstfHttpClient(proxyConfigurationData);
    WriteTemplateClient client = new WriteTemplateClient(cstfHttpClient);
    // Starts empty. If the call throws IOException or HttpException, the response is an error
    // naming the status line or the exception's message.
    Map<String, Object> responseMap = new HashMap<>();
    IntegrationError error = null;
    IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnosticBuilder =
        IntegrationDesignerDiagnostic.builder();

    try {

      responseMap = client.execute(testInput, urlEndpoint);

    } catch (IOException | HttpException e) {
      e.printStackTrace();
      // The title is the status line for an HttpException and the message otherwise;
      // String.valueOf turns a null message into "null".
      error = IntegrationError.builder()
          .title(String.valueOf(e instanceof HttpException ? ((HttpException) e).getStatusLine() : e.getMessage()))
          .build();
    } finally {
      // Runs on success and on failure, closing the underlying CstfHttpClient.
      client.close();
    }


    // Diagnostics go on both success and error responses. For a non-200 status they were already
    // recorded before the exception, so the error response still shows the request and response.
    diagnosticBuilder.addRequestDiagnostic(requestTabDiagnostic);
    diagnosticBuilder.addResponseDiagnostic(responseTabDiagnostic);

    IntegrationDesignerDiagnostic integrationDesignerDiagnostic = diagnosticBuilder.build();

    // The success payload is the client's map, or the initial empty map if no error was set but
    // the call returned nothing else.
    return (error == null ? IntegrationResponse.forSuccess(responseMap) : IntegrationResponse.forError(error))
                              .withDiagnostic(integrationDesignerDiagnostic)
                              .build();
  }


  /**
   * Kept non-static so that it can write into the outer instance's diagnostic maps.
   */
  private class WriteTemplateClient implements AutoCloseable {

    private final CstfHttpClient cstfHttpClient;

    public WriteTemplateClient(CstfHttpClient cstfHttpClient) {
      this.cstfHttpClient = cstfHttpClient;
    }

    public Map<String, Object> execute(String testInput, String urlEndpoint) throws IOException, HttpException {

      HttpPost post = new HttpPost(urlEndpoint);
      StringEntity stringEntity= new StringEntity(testInput);
      post.setEntity(stringEntity);

      HttpResponse httpResponse = this.cstfHttpClient.execute(post);
      // The body is read in full before the status check, so it is available both to the
      // diagnostics and to the exception.
      String rawResponse = EntityUtils.toString(httpResponse.getEntity());

      Map<String, Object> responseTab =
          HttpRequestResponseUtils.buildResponseTab(httpResponse, rawResponse);
      // The request tab records the sent input under RESULT_KEY, and the response tab merges every
      // entry built from the response.
      requestTabDiagnostic.put(RESULT_KEY, testInput);
      responseTabDiagnostic.putAll(responseTab);

      // Only exactly 200 counts as success; a 201 or 204 also throws an HttpException carrying the
      // status line and body.
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        Map<String, Object> map = new HashMap<>();
        map.put(RESULT_KEY, rawResponse);
        return map;
      } else {
        throw new HttpException(httpResponse.getStatusLine(), rawResponse);
      }

    }

    @Override
    public void close() {
      this.cstfHttpClient.close();
    }
  }
}
