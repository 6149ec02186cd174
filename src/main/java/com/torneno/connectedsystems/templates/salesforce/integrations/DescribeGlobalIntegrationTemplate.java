/*
 * Lists the Salesforce objects available to the connected system. It needs no integration fields
 * and shows no configuration properties; execution is a GET to the fixed sobjects path appended to
 * the connected system's instanceURL.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.torneno.connectedsystems.templates.salesforce.testharness.SalesforceMockedDescribeGlobalIntegrationTemplateFactory;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;

@IntegrationTemplateTestHarness(SalesforceMockedDescribeGlobalIntegrationTemplateFactory.class)
public class DescribeGlobalIntegrationTemplate extends AbstractSalesforceIntegrationTemplate {

  @Override
  protected List<String> getRequiredIntegrationFieldKeys(SimpleConfiguration integrationConfiguration) {
    // A new empty list on each call, so no field must be set before execution.
    return new ArrayList<>();
  }

  @Override
  protected HttpRequestBase createHttpRequest(SimpleConfiguration integrationConfiguration,
                                              SimpleConfiguration connectedSystemConfiguration,
                                              ExecutionContext executionContext
  ) throws URISyntaxException, MalformedURLException {
    // For an instanceURL of X the request goes to X/services/data/v55.0/sobjects/; an instanceURL
    // ending in a slash would give a doubled slash.
    String sobjectEndpoint = connectedSystemConfiguration.getValue("instanceURL") + "/services/data/v55.0/sobjects/";
    return httpRequestFactory.buildHttpGet(executionContext, sobjectEndpoint);
  }

  @Override
  protected SimpleConfiguration getTemplateConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {

    // Called with no arguments, so the form carries no properties and no errors are set.
    return integrationConfiguration
        .setProperties();
  }

}
