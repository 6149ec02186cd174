// Stand-in for the platform: the host's relational database access.
package com.torneno.rdbms;

/**
 * A result set could not be turned into values. The error key and its parameters name the reason.
 */
public class ResultSetProcessingException extends Exception {
    private final String errorKey;
    private final Object[] parameters;

    public ResultSetProcessingException(String errorKey, Object... parameters) {
        super(errorKey);
        this.errorKey = errorKey;
        this.parameters = parameters;
    }

    public String getErrorKey() {
        return errorKey;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
