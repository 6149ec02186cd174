/*
 * Checked exception holding the set of parameter names it was given, plus a resource key; the set
 * is stored as the same reference passed in.
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc.exceptions;

import java.util.Set;

public class UnspecifiedParametersException extends Exception
{
    public static final String RESOURCE_KEY = "unspecifiedParams";

    private final Set<String> unspecifiedParameters;

    public UnspecifiedParametersException(Set<String> unspecifiedParameters) {
        this.unspecifiedParameters = unspecifiedParameters;
    }

    public Set<String> getUnspecifiedParameters() {
        return unspecifiedParameters;
    }
}
