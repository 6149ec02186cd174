/*
 * Defines the Google Vision connected system: it builds the designer form for the connection and
 * checks that a stored API key works. The form type comes from LocalTypeFactory and its state from
 * VisionUtils.getGoogleVisionState, which the integration template also uses. The connection test
 * reads the key from the saved state and hands the HTTP call to VisionConnectionTester.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestableConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.templates.shared.CstfHttpClient;

@TemplateId(name = "google.vision")
public class VisionConnectedSystemTemplate implements TestableConnectedSystemTemplate {

    @Override
    public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor configDescriptor,
                                                              PropertyPath updatedProperty,
                                                              ExecutionContext executionContext) {
        // The factory is built on each call with the designer locale, so the form labels follow
        // the person editing the connection.
        LocalTypeFactory googleLocalVisionTypeFactory = new LocalTypeFactory(executionContext.getDesignerLocale());
        LocalTypeDescriptor localTypeDescriptor = googleLocalVisionTypeFactory.createConnectedSystemRootTypeDescriptor();
        // Existing values in the incoming descriptor are reused; a null descriptor or one with
        // empty state gets the default state instead.
        PropertyState propertyState = VisionUtils.getGoogleVisionState(configDescriptor, localTypeDescriptor, executionContext);

        return ConfigurationDescriptor.builder().withType(localTypeDescriptor).withState(propertyState).build();
    }

    @Override
    public TestConnectionResult testConnection(ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {

        // try-with-resources closes the HTTP client, which is configured with the proxy settings
        // from the context, as soon as the test result is returned.
        try(CstfHttpClient cstfHttpClient =  new CstfHttpClient(executionContext.getProxyConfigurationData())) {
            PropertyState state = configDescriptor.getRootState();
            // The key is stored at the top-level path apiKey; the cast fails with
            // ClassCastException if a non-string value is stored there.
            String apiKey = (String) state.getValueAtPath(new PropertyPath("apiKey"));
            VisionConnectionTester visionConnectionTester = VisionConnectionTester.getInstance();
            return visionConnectionTester.testConnection(apiKey, cstfHttpClient, executionContext);
        }
    }
}
