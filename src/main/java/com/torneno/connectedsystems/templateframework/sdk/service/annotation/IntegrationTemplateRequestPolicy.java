package com.torneno.connectedsystems.templateframework.sdk.service.annotation;

/**
 * <p>Kind of requests an integration template makes.
 */
public enum IntegrationTemplateRequestPolicy {
    /**
     * Allow reads through this integration
     */
    READ,
    /**
     * Allow writes through this integration
     */
    WRITE,
    /**
     * Allow reads and writes through this integration
     */
    READ_AND_WRITE,
}
