// Stand-in for the platform: the host's relational database access.
package com.torneno.rdbms.datasource;

/**
 * A data source set up for OAuth found no access token to connect with.
 */
public class TokenNotFoundDataSourceException extends RuntimeException {
    public TokenNotFoundDataSourceException(String message) {
        super(message);
    }
}
