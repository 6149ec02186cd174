/*
 * Builds the design-time form for creating a Salesforce record and runs the create call.
 * Configuration lists only objects whose attributes mark them createable and offers a typed editor
 * holding the selected object's createable fields. At run time that editor's "objectMetadata"
 * value goes into a POST to the endpoint the base class derives from both configurations.
 * getRequestMap reads the entity of that POST back for display, and on success injectMetadata
 * records the new record's id.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.torneno.connectedsystems.templates.salesforce.ConfigurationResponse;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConfigurationClient;
import com.torneno.connectedsystems.templates.salesforce.SalesforceLocalizer;
import com.torneno.connectedsystems.templates.salesforce.SalesforceRequestTabMetadataFormatter;
import com.torneno.connectedsystems.templates.salesforce.TemplateContext;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;
import com.torneno.connectedsystems.templates.salesforce.testharness.SalesforceMockedCreateRecordIntegrationTemplateFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

@IntegrationTemplateTestHarness(SalesforceMockedCreateRecordIntegrationTemplateFactory.class)
public class CreateRecordIntegrationTemplate extends AbstractSalesforceIntegrationTemplate {

  /**
   * Returned for every configuration, since getRequiredIntegrationFieldKeys ignores its argument;
   * both the object name and the field values are listed.
   */
  private static final ImmutableList<String> INTEGRATION_FIELD_KEYS = ImmutableList.of("object", "objectMetadata");

  /**
   * Used only by getRequestMap, to turn the objectMetadata value into a readable body string.
   */
  private SalesforceRequestTabMetadataFormatter metadataFormatter = new SalesforceRequestTabMetadataFormatter();

  public CreateRecordIntegrationTemplate(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient, UsernamePasswordAuthenticator authenticator) {
    super(httpClientFactory, salesforceConfigurationClient, authenticator);
  }

  /**
   * Same as the three-argument form except that null is passed as the authenticator.
   */
  public CreateRecordIntegrationTemplate(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      SalesforceConfigurationClient salesforceConfigurationClient) {
    super(httpClientFactory, salesforceConfigurationClient, null);
  }

  public CreateRecordIntegrationTemplate() {
    super();
  }

  /**
   * Runs two lookups through the configuration client, one for the object list and one for the
   * selected object's metadata, then merges their errors into the returned configuration.
   */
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

    // Keeps an object only when its "createable" attribute is true; the value is cast to Boolean
    // and unboxed, so every object's attributes need that entry.
    ConfigurationResponse<Choice> choiceResponse = salesforceConfigurationClient.getAllObjects(templateContext,
            attributes -> (Boolean) attributes.get("createable")
    );

    ConfigurationResponse<Map<String, Object>> metadataResponse = salesforceConfigurationClient.getObjectMetadata(templateContext);
    // The same createable test is applied per field, so fields that cannot be set on create never
    // appear in the editor's type.
    LocalTypeDescriptor metadataLocalTypeDescriptor = getObjectMetadataLocalType(metadataResponse.getConfigurationObjects(),
            executionContext, field -> (Boolean) field.get("createable"));


    // A set removes a message reported by both lookups, so it shows once; HashSet gives no fixed
    // order to the resulting list.
    Set<String> errors = new HashSet<>(choiceResponse.getError());
    errors.addAll(metadataResponse.getError());

    return integrationConfiguration
        .setProperties(
            objectDropdown(localizer, choiceResponse, RefreshPolicy.ALWAYS),
            localTypeProperty(metadataLocalTypeDescriptor, "objectMetadata")
                .label(localizer.getText("integration.objectMetadata.label"))
                .isExpressionable(true)
                .isReadOnly(
                        !metadataResponse.isSuccess() || Strings.isNullOrEmpty(
                                (String) integrationConfiguration.getValue("object")
                        )
                ).build()
        )
        .setErrors(new ArrayList<>(errors));
  }

  @Override
  protected List<String> getRequiredIntegrationFieldKeys(SimpleConfiguration integrationConfiguration) {
    return INTEGRATION_FIELD_KEYS;
  }

  @Override
  protected HttpRequestBase createHttpRequest(SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration,
                                              ExecutionContext executionContext
  ) throws URISyntaxException, JsonProcessingException, MalformedURLException {
    // Called through super explicitly, so the POST targets the object endpoint from the base class
    // without any suffix.
    String endpoint = super.createEndpointUrl(integrationConfiguration, connectedSystemConfiguration);
    return httpRequestFactory.buildHttpPost(executionContext,
            integrationConfiguration.getValue("objectMetadata"), endpoint);
  }

  /**
   * Adds Content-Type and Body entries to the base map. The cast to HttpPost and the getEntity
   * call depend on createHttpRequest having built a POST with an entity. Body is the formatter's
   * rendering of objectMetadata in the designer locale (flag false), not the raw entity bytes.
   */
  @Override
  protected Map<String, Object> getRequestMap(HttpRequestBase request, ExecutionContext executionContext, SimpleConfiguration integrationConfiguration)
      throws IOException {
    SalesforceLocalizer designerLocalizer = new SalesforceLocalizer(executionContext.getDesignerLocale());
    Map<String, Object> requestMap = super.getRequestMap(request, executionContext, integrationConfiguration);
    HttpPost post = (HttpPost) request;
    String metaDataForRequest = metadataFormatter.formatObjectMetadata(integrationConfiguration.getValue("objectMetadata"),
            designerLocalizer, false);
    requestMap.put("Content-Type", post.getEntity().getContentType().getValue());
    requestMap.put("Body", metaDataForRequest);
    return requestMap;
  }

  // A field must be supplied when it can be set on create, gets no default and cannot be null
  @Override
  protected boolean isMetadataFieldRequired(Map<String, Object> field) {
    // For example createable true, defaultedOnCreate false, nillable false gives true; setting
    // nillable to true makes it false. Each flag is cast and unboxed, so all three entries must be
    // present.
    return (Boolean) field.get("createable") && !(Boolean) field.get("defaultedOnCreate") && !(Boolean) field.get("nillable");
  }

  /**
   * Failed responses pass through unchanged. On success the "id" from the result, cast to String,
   * becomes the single rowIds entry and the configured object name becomes entity.
   */
  @Override
  protected IntegrationResponse injectMetadata(IntegrationResponse integrationResponse, SimpleConfiguration integrationConfiguration) {

    if (!integrationResponse.isSuccess()) {
      return integrationResponse;
    }

    Map<String, Object> metadataMap = new HashMap<>();
    metadataMap.put("rowIds", Collections.singletonList((String) integrationResponse.getResult().get("id")));
    metadataMap.put("entity", integrationConfiguration.getValue("object"));
    return integrationResponse.toBuilder().withMetadata(metadataMap).build();
  }

}
