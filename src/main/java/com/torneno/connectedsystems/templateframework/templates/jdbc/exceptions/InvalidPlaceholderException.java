package com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions;

import java.util.Set;

/**
 * Thrown for when a placeholder is in the param structure that doesn't appear in the appended SQL command
 */
public class InvalidPlaceholderException extends Exception
{
    public static final String RESOURCE_KEY = "invalidPlaceholders";
    private final Set<String> invalidPlaceholders;

    /**
     * Keeps the caller's set itself, not a copy, so later changes to that set show through the
     * getter.
     */
    public InvalidPlaceholderException(Set<String> invalidPlaceholders) {
        this.invalidPlaceholders = invalidPlaceholders;
    }

    public Set<String> getInvalidPlaceholders() {
        return invalidPlaceholders;
    }
}
