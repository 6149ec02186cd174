/*
 * Retrieves Salesforce's description of a single chosen object. Configuration shows one dropdown
 * listing every object the client returns, and only "object" must be set. At run time a GET goes
 * to the base object endpoint with DESCRIBE_ENDPOINT appended.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.torneno.connectedsystems.templates.salesforce.ConfigurationResponse;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConfigurationClient;
import com.torneno.connectedsystems.templates.salesforce.SalesforceLocalizer;
import com.torneno.connectedsystems.templates.salesforce.TemplateContext;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;
import com.google.common.collect.ImmutableList;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Function;

import org.apache.http.client.methods.HttpRequestBase;

public class DescribeObjectIntegrationTemplate extends AbstractSalesforceIntegrationTemplate {

  /**
   * Carries slashes on both sides, so a base endpoint B becomes B + "/describe/" with a trailing
   * slash.
   */
  public static final String DESCRIBE_ENDPOINT = "/describe/";

  public DescribeObjectIntegrationTemplate(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient, UsernamePasswordAuthenticator authenticator) {
    super(httpClientFactory, salesforceConfigurationClient, authenticator);
  }

  /**
   * Same as the three-argument form except that null is passed as the authenticator.
   */
  public DescribeObjectIntegrationTemplate(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient) {
    super(httpClientFactory, salesforceConfigurationClient, null);
  }

  public DescribeObjectIntegrationTemplate() {
    super();
  }

  @Override
  protected List<String> getRequiredIntegrationFieldKeys(SimpleConfiguration integrationConfiguration) {
    // A new immutable list per call, naming the selected object as the only required field.
    return ImmutableList.of("object");
  }

  @Override
  protected HttpRequestBase createHttpRequest(SimpleConfiguration integrationConfiguration,
                                              SimpleConfiguration connectedSystemConfiguration,
                                              ExecutionContext executionContext
  ) throws URISyntaxException, MalformedURLException {
    // Called through super explicitly, so the base object endpoint is used before the describe
    // suffix is added.
    String sobjectEndpoint = super.createEndpointUrl(integrationConfiguration, connectedSystemConfiguration) + DESCRIBE_ENDPOINT;
    return httpRequestFactory.buildHttpGet(executionContext, sobjectEndpoint);
  }

  @Override
  protected SimpleConfiguration getTemplateConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {

    TemplateContext templateContext = TemplateContext.create(
        integrationConfiguration,
        connectedSystemConfiguration,
        updatedProperty,
        executionContext
    );

    SalesforceLocalizer localizer = new SalesforceLocalizer(executionContext.getDesignerLocale());

    ConfigurationResponse<Choice> choiceResponse = salesforceConfigurationClient.getAllObjects(templateContext,
        attributes -> true
    );

    // Only the dropdown is shown, with RefreshPolicy.NEVER; its errors are the only ones set on
    // the configuration.
    return integrationConfiguration
        .setProperties(objectDropdown(localizer, choiceResponse, RefreshPolicy.NEVER))
        .setErrors(choiceResponse.getError());
  }

}
