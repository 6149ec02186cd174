/*
 * A record pairing an access token with whether it came from the database.
 */
package com.torneno.connectedsystems.contracts;

public record SystemAccessTokenReturnPair (String accessToken, boolean isTokenFromDatabase) { }
