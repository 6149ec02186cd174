package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * Builds the instance of an integration template that a test harness runs.
 */
public interface IntegrationTemplateTestInstanceFactory<T extends IntegrationTemplate> {
    T getTestInstance() throws Exception;
}
