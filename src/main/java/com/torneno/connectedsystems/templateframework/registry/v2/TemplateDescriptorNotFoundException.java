/*
 * Builds the "not found" exceptions for connected system templates, integration templates and
 * client APIs. Each static factory picks one of the three message formats and passes it to a
 * private constructor. That constructor fills the single %s either with TemplateId.getStringId()
 * or with a raw string key.
 */
package com.torneno.connectedsystems.templateframework.registry.v2;

/**
 * An exception to wrap any descriptor not found exceptions.
 */
public final class TemplateDescriptorNotFoundException extends RuntimeException {

    public static final String CS_DESCRIPTOR_NOT_FOUND = "Unable to find Connected System Template with the id \"%s\"";
    public static final String INT_DESCRIPTOR_NOT_FOUND = "Unable to find Integration Template with the id \"%s\"";
    public static final String CAPI_DESCRIPTOR_NOT_FOUND = "Unable to find Client Api with the id \"%s\"";

    private TemplateDescriptorNotFoundException(final String format, final TemplateId id) {
        // getStringId gives the common name alone for version 1 and name@version otherwise. For
        // example, id Example.Service with version 2 yields: Unable to find Connected System
        // Template with the id "Example.Service@2".
        super(String.format(format, id.getStringId()));
    }

    private TemplateDescriptorNotFoundException(final String format, final String stringId) {
        super(String.format(format, stringId));
    }

    public static TemplateDescriptorNotFoundException connectedSystemTemplateNotFound(final TemplateId id) {
        return new TemplateDescriptorNotFoundException(CS_DESCRIPTOR_NOT_FOUND, id);
    }

    /**
     * The key is inserted exactly as given, with no parsing into a TemplateId, but it reuses the
     * connected system message.
     */
    public static TemplateDescriptorNotFoundException connectedSystemTemplateKeyNotFound(final String connectedSystemTemplateKey) {
        return new TemplateDescriptorNotFoundException(CS_DESCRIPTOR_NOT_FOUND, connectedSystemTemplateKey);
    }

    public static TemplateDescriptorNotFoundException integrationTemplateNotFound(final TemplateId id) {
        return new TemplateDescriptorNotFoundException(INT_DESCRIPTOR_NOT_FOUND, id);
    }

    public static TemplateDescriptorNotFoundException clientApiNotFound(final TemplateId id) {
        return new TemplateDescriptorNotFoundException(CAPI_DESCRIPTOR_NOT_FOUND, id);
    }
}
