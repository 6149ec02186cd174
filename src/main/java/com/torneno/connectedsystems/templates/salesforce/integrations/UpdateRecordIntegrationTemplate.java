/*
 * Configures and runs a Salesforce record update. At design time it offers objects whose describe
 * data marks them updateable, plus the updateable fields of the chosen object. At run time it
 * sends the field values as a PATCH to the object endpoint extended with the record id.
 * createHttpRequest relies on createEndpointUrl for its URL, getRequestMap adds the PATCH body and
 * content type to the logged request details, and injectMetadata tags the response with the record
 * id and object name.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.DisplayHint;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.torneno.connectedsystems.templates.salesforce.ConfigurationResponse;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConfigurationClient;
import com.torneno.connectedsystems.templates.salesforce.SalesforceLocalizer;
import com.torneno.connectedsystems.templates.salesforce.SalesforceRequestTabMetadataFormatter;
import com.torneno.connectedsystems.templates.salesforce.TemplateContext;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UsernamePasswordAuthenticator;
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

import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Update Record Integration
 */
public class UpdateRecordIntegrationTemplate extends AbstractSalesforceIntegrationTemplate {

    /**
     * Configuration keys this integration needs: the object name, the record id appended to the
     * URL, and the field values sent as the PATCH body.
     */
    private static final ImmutableList<String> INTEGRATION_FIELD_KEYS = ImmutableList.of(
        "object", "recordId", "objectMetadata" );
    /**
     * One formatter per template instance; within this class only getRequestMap uses it, to render
     * the objectMetadata value as the Body entry.
     */
    private SalesforceRequestTabMetadataFormatter metadataFormatter = new SalesforceRequestTabMetadataFormatter();

    public UpdateRecordIntegrationTemplate(
        Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
        SalesforceConfigurationClient salesforceConfigurationClient,
        UsernamePasswordAuthenticator authenticator) {
        super(httpClientFactory, salesforceConfigurationClient, authenticator);
    }

    /**
     * Same as the three-argument constructor, except that the superclass receives a null
     * authenticator.
     */
    public UpdateRecordIntegrationTemplate(
            Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
            SalesforceConfigurationClient salesforceConfigurationClient) {
        super(httpClientFactory, salesforceConfigurationClient, null);
    }

    public UpdateRecordIntegrationTemplate() {
        super();
    }

    @Override
    protected List<String> getRequiredIntegrationFieldKeys(SimpleConfiguration integrationConfiguration) {
        // Returns the same fixed list whatever configuration is passed; the argument is not read.
        return INTEGRATION_FIELD_KEYS;
    }

    @Override
    protected HttpRequestBase createHttpRequest(SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration,
            ExecutionContext executionContext) throws URISyntaxException, JsonProcessingException, MalformedURLException {
        // The URL is built first because the PATCH request needs it, and the raw objectMetadata
        // value is handed to buildHttpPatch as the payload source.
        String endpoint = createEndpointUrl(integrationConfiguration, connectedSystemConfiguration);
        return httpRequestFactory.buildHttpPatch(executionContext, integrationConfiguration.getValue("objectMetadata"), endpoint);
    }

    @Override
    protected String createEndpointUrl(SimpleConfiguration integrationConfiguration, SimpleConfiguration connectedSystemConfiguration) {
        // Takes the object-level URL from the superclass and adds the record id as one more path
        // segment, so a base of B and a recordId of R give B/R.
        String objectBaseEndpoint = super.createEndpointUrl(integrationConfiguration, connectedSystemConfiguration);
        return objectBaseEndpoint + "/" + integrationConfiguration.getValue("recordId");
    }

    @Override
    protected SimpleConfiguration getTemplateConfiguration(SimpleConfiguration integrationConfiguration,
        SimpleConfiguration connectedSystemConfiguration,
        PropertyPath updatedProperty,
        ExecutionContext executionContext) {
        TemplateContext templateContext = TemplateContext
            .create(integrationConfiguration, connectedSystemConfiguration, updatedProperty, executionContext);
        SalesforceLocalizer localizer = new SalesforceLocalizer(executionContext.getDesignerLocale());
        // Object choices are filtered on the updateable attribute of each object's describe data;
        // the cast expects that attribute to hold a Boolean.
        ConfigurationResponse<Choice> choiceResponse = salesforceConfigurationClient
                .getAllObjects(templateContext, attributes -> (Boolean)attributes.get("updateable"));
        ConfigurationResponse<Map<String, Object>> metadataResponse = salesforceConfigurationClient.getObjectMetadata(templateContext);

        // Only fields flagged updateable go into the local type, so the editor offers just the
        // fields a PATCH can change.
        LocalTypeDescriptor metadataLocalTypeDescriptor = getObjectMetadataLocalType(
                metadataResponse.getConfigurationObjects(), executionContext, field -> (Boolean)field.get("updateable"));

        // Combine errors from both lookups, without duplicates
        Set<String> errors = new HashSet<>(choiceResponse.getError());
        // A HashSet drops a message that both lookups report, so it appears once; the resulting
        // list follows set iteration order, not the order of the lookups.
        errors.addAll(metadataResponse.getError());

        // The record id is editable only while the object lookup succeeded, and the field values
        // only while the metadata lookup succeeded and an object is chosen; a null or empty object
        // makes objectMetadata read-only.
        return integrationConfiguration.setProperties(objectDropdown(localizer, choiceResponse, RefreshPolicy.ALWAYS),
                textProperty("recordId")
                        .label(localizer.getText("integration.recordId.label"))
                        .placeholder("001D000000INjVe")
                        .instructionText(localizer.getText("integration.recordId.update.instructions"))
                        .isRequired(true)
                        .isExpressionable(true)
                        .isReadOnly(!choiceResponse.isSuccess()).build(),
                localTypeProperty(metadataLocalTypeDescriptor, "objectMetadata")
                        .label(localizer.getText("integration.objectMetadata.label"))
                        .isExpressionable(true)
                        .displayHint(DisplayHint.EXPRESSION)
                        .isReadOnly(!metadataResponse.isSuccess() || Strings.isNullOrEmpty(integrationConfiguration.getValue("object"))).build()
        ).setErrors(new ArrayList<>(errors));
    }

    @Override
    protected Map<String, Object> getRequestMap(HttpRequestBase request,
                                                ExecutionContext executionContext,
                                                SimpleConfiguration integrationConfiguration) throws IOException {
        SalesforceLocalizer designerLocalizer = new SalesforceLocalizer(executionContext.getDesignerLocale());
        // Starts from the superclass's request details and adds two entries to that same map.
        Map<String, Object> requestMap = super.getRequestMap(request, executionContext, integrationConfiguration);

        // Append additional information
        HttpPatch patch = (HttpPatch)request;
        // The Body text is produced from the configured objectMetadata value using the designer's
        // locale, not the runtime user's.
        String metadataMap = metadataFormatter.formatObjectMetadata(integrationConfiguration.getValue("objectMetadata"),
                designerLocalizer, true);
        // The cast above requires createHttpRequest to have produced an HttpPatch, or a
        // ClassCastException is thrown; the content type is read from that request's entity, so
        // the entity must be set.
        requestMap.put("Content-Type", patch.getEntity().getContentType().getValue());
        requestMap.put("Body", metadataMap);
        return requestMap;
    }

    @Override
    protected IntegrationResponse injectMetadata(IntegrationResponse integrationResponse, SimpleConfiguration integrationConfiguration) {
        // Record & Object metadata
        Map<String, Object> metadataMap = new HashMap<>();
        // rowIds is a one-element list because the endpoint addresses exactly one record, given by
        // recordId; entity carries the selected object name.
        metadataMap.put("rowIds", Collections.singletonList(integrationConfiguration.getValue("recordId")));
        metadataMap.put("entity", integrationConfiguration.getValue("object"));

        // Returns a rebuilt response carrying this metadata rather than changing the one passed
        // in.
        return integrationResponse.toBuilder().withMetadata(metadataMap).build();
    }
}
