package com.torneno.connectedsystems.templateframework.registry.v2;

/**
 * Thrown when the {@link TemplateIdParser} cannot parse a templateId string.
 */
public class TemplateIdParseException extends RuntimeException {

    /**
     * The index is the reader's position, one past the last character read.
     */
    public TemplateIdParseException(final TemplateIdReader templateIdReader, final String message) {
        super(String.format("Error at index: %d of TemplateIdString: %s%n%s", templateIdReader.getIndex(), templateIdReader.getString(), message));
    }
}
