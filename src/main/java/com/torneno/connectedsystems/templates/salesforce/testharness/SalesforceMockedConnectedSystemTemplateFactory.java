/*
 * Registers itself through ConnectedSystemTemplateTestHarness as the test-instance factory for the
 * Salesforce connected system; each getTestInstance call returns a new SalesforceConnectedSystem.
 */
package com.torneno.connectedsystems.templates.salesforce.testharness;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestHarness;
import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplateTestInstanceFactory;
import com.torneno.connectedsystems.templates.salesforce.SalesforceConnectedSystem;

@ConnectedSystemTemplateTestHarness(SalesforceMockedConnectedSystemTemplateFactory.class)
public class SalesforceMockedConnectedSystemTemplateFactory implements  ConnectedSystemTemplateTestInstanceFactory {
    @Override
    public ConnectedSystemTemplate getTestInstance() throws Exception {
        // No HTTP client or authenticator is injected here, unlike the mocked integration
        // factories.
        return new SalesforceConnectedSystem();
    }
}
