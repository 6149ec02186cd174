/*
 * Exposes one boolean choice; the default constant always answers false.
 */
package com.torneno.connectedsystems.http.execution.strategies;

public interface HttpResultStrategy {

    HttpResultStrategy DEFAULT_RESULT_STRATEGY = () -> false;

    boolean returnConnectedSystem();
}
