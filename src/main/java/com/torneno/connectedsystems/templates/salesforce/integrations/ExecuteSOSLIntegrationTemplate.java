/*
 * Runs a Salesforce SOSL search exactly as the designer types it. getTemplateConfiguration shows a
 * hidden text property and one required expression field for the search text. createHttpRequest
 * sends that text unchanged to the search endpoint under the connected system's instanceURL.
 * getRequestMap copies the same text under a SOSL label so the request details show the search
 * that was sent. Unlike the SOQL template, no remote lookups or query assembly take place here.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConfigurationClient;
import com.torneno.connectedsystems.templates.salesforce.SalesforceLocalizer;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.client.methods.HttpRequestBase;

public class ExecuteSOSLIntegrationTemplate extends AbstractSalesforceIntegrationTemplate {

  /**
   * Key of the designer's full SOSL text, which is also the only required field.
   */
  public static final String SOSL_SEARCH = "soslQuery";
  /**
   * Appended to instanceURL to form the request endpoint.
   */
  public static final String SEARCH_ENDPOINT = "/services/data/v55.0/search/";
  /**
   * Key of a hidden text property placed before the search input.
   */
  public static final String HIDDEN = "hidden";

  private static final String QUERY_REQUEST_TAB_LABEL = "SOSL";

  public ExecuteSOSLIntegrationTemplate(
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient,
      UsernamePasswordAuthenticator authenticator) {

    super(httpClientFactory, salesforceConfigurationClient, authenticator);
  }

  public ExecuteSOSLIntegrationTemplate(
      Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient) {

    super(httpClientFactory, salesforceConfigurationClient, null);
  }

  public ExecuteSOSLIntegrationTemplate() {
    super();
  }

  @Override
  protected List<String> getRequiredIntegrationFieldKeys(
      SimpleConfiguration integrationConfiguration) {
    // Only the search text is required, since the form has no other visible input.
    return Collections.singletonList(SOSL_SEARCH);
  }

  @Override
  protected HttpRequestBase createHttpRequest(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext)
      throws URISyntaxException {

    String instanceUrl = connectedSystemConfiguration.getValue("instanceURL");
    // The search text is used verbatim, with no quoting or escaping applied here.
    String soslQuery = integrationConfiguration.getValue(SOSL_SEARCH);
    String endpoint = instanceUrl + SEARCH_ENDPOINT;

    return httpRequestFactory.buildQueryRequest(executionContext, endpoint, soslQuery);
  }

  @Override
  protected Map<String, Object> getRequestMap(
      HttpRequestBase request,
      ExecutionContext executionContext,
      SimpleConfiguration integrationConfiguration)
      throws IOException {

    Map<String, Object> requestMap =
        super.getRequestMap(request, executionContext, integrationConfiguration);

    // Adds the raw search text, not a rebuilt one, under the SOSL label.
    requestMap.put(QUERY_REQUEST_TAB_LABEL, integrationConfiguration.getValue(SOSL_SEARCH));

    return requestMap;
  }

  @Override
  protected SimpleConfiguration getTemplateConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {

    // The designer's locale selects the language of the label and instructions.
    SalesforceLocalizer salesforceLocalizer =
        new SalesforceLocalizer(executionContext.getDesignerLocale());

    // The search field is an expression input, and its instruction text carries a sample search
    // that finds a term across all fields and returns Account and Contact columns.
    return integrationConfiguration.setProperties(
        textProperty(HIDDEN).isHidden(true).build(),
        textProperty(SOSL_SEARCH)
            .label(salesforceLocalizer.getText("integration.soslQuery.label"))
            .instructionText(
                salesforceLocalizer.getText(
                    "integration.soslQuery.instructionText",
                    "=\"FIND {test} IN ALL FIELDS RETURNING Account(Name), Contact(FirstName,LastName)\""))
            .displayHint(DisplayHint.EXPRESSION)
            .isExpressionable(true)
            .isRequired(true)
            .build());
  }
}
