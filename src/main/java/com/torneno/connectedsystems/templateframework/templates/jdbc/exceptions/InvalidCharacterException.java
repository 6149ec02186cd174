/*
 * Checked exception carrying only a resource key for its localized text.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions;

public class InvalidCharacterException extends Exception {
    public static final String RESOURCE_KEY = "invalidCharacter";
}
