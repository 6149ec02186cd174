/*
 * Deletes one Salesforce record named by object type and record id. Configuration offers a
 * dropdown of objects whose attributes mark them deletable plus a text field for the id. At run
 * time a DELETE goes to the base object endpoint followed by "/" and the record id, and the
 * configured id and object are then attached as result metadata.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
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

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.client.methods.HttpRequestBase;

public class DeleteRecordIntegrationTemplate extends AbstractSalesforceIntegrationTemplate {

  /**
   * Returned for every configuration; both the object and the id of the record to delete are
   * listed.
   */
  private static final ImmutableList<String> INTEGRATION_FIELD_KEYS = ImmutableList.of(
      "object",
      "recordId"
  );

  public DeleteRecordIntegrationTemplate(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient, UsernamePasswordAuthenticator authenticator) {
    super(httpClientFactory, salesforceConfigurationClient, authenticator);
  }

  /**
   * Same as the three-argument form except that null is passed as the authenticator.
   */
  public DeleteRecordIntegrationTemplate(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient) {
    super(httpClientFactory, salesforceConfigurationClient, null);
  }

  public DeleteRecordIntegrationTemplate() {
    super();
  }

  @Override
  protected List<String> getRequiredIntegrationFieldKeys(SimpleConfiguration integrationConfiguration) {
    return INTEGRATION_FIELD_KEYS;
  }

  @Override
  protected HttpRequestBase createHttpRequest(SimpleConfiguration integrationConfiguration,
                                              SimpleConfiguration connectedSystemConfiguration,
                                              ExecutionContext executionContext
  ) throws URISyntaxException {

    // Unqualified, so this resolves to the override below and the record id is appended; calling
    // super here would target the bare object endpoint.
    String endpoint = createEndpointUrl(integrationConfiguration, connectedSystemConfiguration);
    return httpRequestFactory.buildHttpDelete(executionContext, endpoint);
  }

  /**
   * Given a base endpoint B and recordId 001D000000INjVe, returns B + "/001D000000INjVe"; a null
   * recordId would be concatenated as the text null.
   */
  @Override
  protected String createEndpointUrl(SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration) {
    String objectBaseEndpoint = super.createEndpointUrl(integrationConfiguration, connectedSystemConfiguration);
    return objectBaseEndpoint + "/" + integrationConfiguration.getValue("recordId");
  }

  @Override
  protected SimpleConfiguration getTemplateConfiguration(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty, ExecutionContext executionContext) {

    TemplateContext templateContext = TemplateContext.create(
        integrationConfiguration,
        connectedSystemConfiguration,
        updatedProperty,
        executionContext
    );

    SalesforceLocalizer localizer = new SalesforceLocalizer(executionContext.getDesignerLocale());

    // Keeps only objects whose "deletable" attribute is true; the attribute is cast and unboxed,
    // so it must be present.
    ConfigurationResponse<Choice> choiceResponse = salesforceConfigurationClient.getAllObjects(templateContext,
        attributes -> (Boolean) attributes.get("deletable")
    );

    return integrationConfiguration
        .setProperties(
            objectDropdown(localizer, choiceResponse, RefreshPolicy.NEVER),
            textProperty("recordId")
                .label(localizer.getText("integration.recordId.label"))
                .placeholder("001D000000INjVe")
                .isRequired(true)
                .isExpressionable(true)
                .isReadOnly(!choiceResponse.isSuccess())
                .build()
        )
        .setErrors(choiceResponse.getError());
  }

  /**
   * Unlike the create template, runs whether or not the call succeeded, and rowIds comes from the
   * configured recordId rather than from the response.
   */
  @Override
  protected IntegrationResponse injectMetadata(IntegrationResponse integrationResponse, SimpleConfiguration integrationConfiguration) {
    Map<String, Object> metadataMap = new HashMap<>();
    metadataMap.put("rowIds", Collections.singletonList(integrationConfiguration.getValue("recordId")));
    metadataMap.put("entity", integrationConfiguration.getValue("object"));

    return integrationResponse.toBuilder().withMetadata(metadataMap).build();
  }

}
