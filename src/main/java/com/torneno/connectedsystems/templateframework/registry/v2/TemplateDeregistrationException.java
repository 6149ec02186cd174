/*
 * Thrown by the registry when a template is deregistered by a strategy other than the one that
 * registered it; the message names the template id.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

/**
 * Indicates an error when deregistering a connected system template.
 */
public final class TemplateDeregistrationException extends RuntimeException {
    public static final String INVALID_STRATEGY = "Templates must be deregistered by the strategy that they were registered by";

    public TemplateDeregistrationException(String templateId) {
        super(String.format("%s could not be deregistered: %s", templateId, INVALID_STRATEGY));
    }
}
