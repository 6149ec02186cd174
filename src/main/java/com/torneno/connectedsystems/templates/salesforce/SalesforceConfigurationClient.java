/*
 * Fetches Salesforce object data over HTTP to fill the Designer's configuration fields: a list of
 * object names for the object dropdown, and the field metadata of one chosen object. Both public
 * methods follow the same path. Each builds a client from the proxy settings in the execution
 * context, sends a GET built by the request factory to a URL under the connected system's instance
 * URL, and maps the raw response to an IntegrationResponse. It then unpacks either the result map
 * or the diagnostic error title into a ConfigurationResponse. URI and I/O failures become a
 * designer error title instead of propagating. The object list is fetched on the first Designer
 * load, or later only when the "object" property holds no choices yet.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * A client that provides data to the configuration tab of the Talsatra Designer
 */
public class SalesforceConfigurationClient {

  /**
   * Builds a new HTTP client on each call from the proxy settings; the try-with-resources that
   * opens it also closes it.
   */
  private final Function<ProxyConfigurationData, InternalHttpClient> clientFactory;
  /**
   * Builds the GET requests for both public methods from the execution context and a URL.
   */
  private final HttpRequestFactory httpRequestFactory;

  public SalesforceConfigurationClient(
      Function<ProxyConfigurationData, InternalHttpClient> clientFactory,
      HttpRequestFactory httpRequestFactory
  ) {
    this.clientFactory = clientFactory;
    this.httpRequestFactory = httpRequestFactory;
  }


  /**
   * Returns a list of Salesforce SObjects as choices for display in the request tab object dropdown
   *
   * @param templateContext   configuration values from the Designer
   * @param objectsToKeep     predicate specifying which Salesforce objects should be returned
   * @return the ConfigurationResponse
   */
  public ConfigurationResponse<Choice> getAllObjects(
      TemplateContext templateContext,
      Predicate<Map<String, Object>> objectsToKeep
  ) {
    // A null updated property is treated as the initial Designer load, which always fetches from
    // the service and skips the stored-choice check.
    boolean isIntegrationDesignerLoad = templateContext.getUpdatedProperty() == null;

    if (!isIntegrationDesignerLoad) {
      // The "object" property must be a text descriptor here, or the cast throws
      // ClassCastException.
      TextPropertyDescriptor textDescriptor = (TextPropertyDescriptor) templateContext.getIntegrationConfiguration()
          .getProperty("object");
      // Reusing stored choices avoids a network call on later property changes; the error here is
      // null, while a fresh fetch reports an empty string.
      if (areChoicesCached(textDescriptor)) {
        List<Choice> choices = textDescriptor.getChoices();
        return new ConfigurationResponse<>(choices, null);
      }
    }

    ExecutionContext executionContext = templateContext.getExecutionContext();
    // The client is closed when the block exits, whether the method returns normally or an
    // exception is caught below.
    try (InternalHttpClient httpClient = clientFactory.apply(executionContext.getProxyConfigurationData())) {
      // The sobjects root URL is used on its own, and its result lists the objects under the
      // "sobjects" key.
      String instanceUrl = createAPIEndpoint(templateContext.getConnectedSystemConfiguration());
      HttpGet get = httpRequestFactory.buildHttpGet(executionContext, instanceUrl);
      HttpResponse resp = httpClient.execute(get);
      HttpResponseMapper httpResponseMapper = new HttpResponseMapper(executionContext);
      // The mapper decides success and, on failure, fills the diagnostic builder with the error
      // data read in the else branch.
      IntegrationResponse integrationResponse = httpResponseMapper.mapToIntegrationResponse(
          resp,
          IntegrationDesignerDiagnostic.builder()
      );
      if (integrationResponse.isSuccess()) {
        Map<String, Object> map = (Map<String, Object>) integrationResponse.getResult();
        // Each summary map's "name" becomes both the label and the value of one choice.
        List<Map<String, Object>> sobjects = (List<Map<String, Object>>) map.get("sobjects");

        // Objects failing the caller's predicate are dropped; the remaining choices keep the
        // response order.
        List<Choice> choices = sobjects.stream()
            .filter(objectsToKeep)
            .map(obj -> Choice.builder().name((String) obj.get("name")).value(obj.get("name")).build())
            .collect(Collectors.toList());

        // An empty error string marks a successful fetch for the caller.
        return new ConfigurationResponse<>(choices, "");

      } else {
        Map<String, Object> designerDiagnosticData = integrationResponse.getIntegrationDesignerDiagnostic().getData();
        // Expects the diagnostic data to hold an "error" map with an "errorTitle" entry; only that
        // title reaches the Designer.
        Map<String, Object> errorMap = (Map<String, Object>) designerDiagnosticData.get("error");
        String error = (String) errorMap.get("errorTitle");

        // On failure an empty list is returned, so the dropdown shows no choices beside the error.
        return new ConfigurationResponse<>(new ArrayList<>(), error);
      }

    } catch (URISyntaxException | IOException e) {
      // URISyntaxException can come from building the request and IOException from executing or
      // closing the client; both are reduced to the mapper's designer title.
      ExceptionErrorMapper<IntegrationError> exceptionErrorMapper = ExceptionErrorMapperFactory.createMapper(executionContext);
      ErrorTuple<IntegrationError> errorTuple = exceptionErrorMapper.getErrorForException(e);

      String error = errorTuple.getDesignerError().getTitle();

      return new ConfigurationResponse<>(new ArrayList<>(), error);
    }
  }

  /**
   * Gets all the metadata for an object which is then used to create the request tab inputs.
   *
   * @param templateContext configuration values set in the Designer
   * @return the ConfigurationResponse
   */
  public ConfigurationResponse<Map<String, Object>> getObjectMetadata(TemplateContext templateContext) {
    SimpleConfiguration integrationConfiguration = templateContext.getIntegrationConfiguration();

    // With no object selected there is nothing to describe, so an empty response is returned and
    // no request is made.
    if (Strings.isNullOrEmpty((String) integrationConfiguration.getValue("object"))) {
      return new ConfigurationResponse<>();
    }

    String sObject = (String) integrationConfiguration.getValue("object");

    ExecutionContext executionContext = templateContext.getExecutionContext();
    try (InternalHttpClient httpClient = clientFactory.apply(executionContext.getProxyConfigurationData())) {
      // Example: object Account yields the sobjects root followed by "Account/describe/", whose
      // result describes that object.
      String instanceUrl = createAPIEndpoint(templateContext.getConnectedSystemConfiguration()) + sObject + "/describe/";
      HttpGet get = httpRequestFactory.buildHttpGet(executionContext, instanceUrl);
      HttpResponse resp = httpClient.execute(get);
      HttpResponseMapper httpResponseMapper = new HttpResponseMapper(executionContext);
      IntegrationResponse integrationResponse = httpResponseMapper.mapToIntegrationResponse(
          resp,
          IntegrationDesignerDiagnostic.builder()
      );
      if (integrationResponse.isSuccess()) {
        Map<String, Object> responseMap = (Map<String, Object>) integrationResponse.getResult();
        // Only the "fields" list is passed on; each entry is the metadata map of one field.
        List<Map<String, Object>> metaData = (List<Map<String, Object>>) responseMap.get("fields");

        return new ConfigurationResponse<>(metaData, "");
      } else {
        Map<String, Object> designerDiagnosticData = integrationResponse.getIntegrationDesignerDiagnostic().getData();
        Map<String, Object> errorMap = (Map<String, Object>) designerDiagnosticData.get("error");
        String error = (String) errorMap.get("errorTitle");

        return new ConfigurationResponse<>(new ArrayList<>(), error);
      }

    } catch (URISyntaxException | IOException e) {
      ExceptionErrorMapper<IntegrationError> exceptionErrorMapper = ExceptionErrorMapperFactory.createMapper(executionContext);
      ErrorTuple<IntegrationError> errorTuple = exceptionErrorMapper.getErrorForException(e);

      String error = errorTuple.getDesignerError().getTitle();

      return new ConfigurationResponse<>(new ArrayList<>(), error);
    }
  }

  /**
   * Appends the fixed REST sobjects path to the instance URL exactly as entered; callers append an
   * object name after its trailing slash.
   */
  private String createAPIEndpoint(SimpleConfiguration connectedSystemConfiguration) {
    return connectedSystemConfiguration.getValue("instanceURL") + "/services/data/v55.0/sobjects/";
  }

  /**
   * Choices count as cached only when the descriptor exists and holds at least one choice, so an
   * empty list triggers a fresh fetch.
   */
  private boolean areChoicesCached(TextPropertyDescriptor textPropertyDescriptor) {
    return textPropertyDescriptor != null
        && textPropertyDescriptor.getChoices() != null
        && !textPropertyDescriptor.getChoices().isEmpty();
  }
}
