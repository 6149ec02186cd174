/*
 * Registers itself through ConnectedSystemTemplateTestHarness as the test-instance factory for the
 * username-password Salesforce connected system; each getTestInstance call returns a new
 * SalesforceUsernamePasswordConnectedSystem.
 */
package com.torneno.connectedsystems.templates.salesforce.testharness;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestInstanceFactory;
import com.torneno.connectedsystems.templates.salesforce.SalesforceUsernamePasswordConnectedSystem;

@ConnectedSystemTemplateTestHarness(SalesforceMockedUsernamePasswordTemplateFactory.class)
public class SalesforceMockedUsernamePasswordTemplateFactory implements  ConnectedSystemTemplateTestInstanceFactory {
    @Override
    public ConnectedSystemTemplate getTestInstance() throws Exception {
        // The instance is built with its no-argument constructor, and no mocks are injected.
        return new SalesforceUsernamePasswordConnectedSystem();
    }
}
