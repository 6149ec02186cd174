package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * Builds the instance of a connected system template that a test harness runs.
 */
public interface ConnectedSystemTemplateTestInstanceFactory {
    ConnectedSystemTemplate getTestInstance() throws Exception;
}
