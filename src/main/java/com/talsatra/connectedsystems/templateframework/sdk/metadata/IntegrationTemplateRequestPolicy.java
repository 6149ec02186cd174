/*
 * Enumerates the three request policies an integration template may declare.
 */
package com.talsatra.connectedsystems.templateframework.sdk.metadata;

public enum IntegrationTemplateRequestPolicy {
	READ, WRITE, READ_AND_WRITE
}
