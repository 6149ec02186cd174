package com.torneno.connectedsystems.templateframework.sdk.service;

import java.util.Locale;
import java.util.Optional;

/**
 * {@code ExecutionContext} contains useful information for the execution of a function.
 */
public interface ExecutionContext {

    /**
     * @return the locale representative of the users designer locale, useful for display messages that should be
     * in line with the users preferred locale.
     */
    Locale getDesignerLocale();

    /**
     * @return the locale representative of the users execution locale.
     */
    Locale getExecutionLocale();

    /**
     * Property indicating if diagnostics are enabled
     *
     * @return whether IntegrationDesigner diagnostics are enabled.
     */
    boolean isDiagnosticsEnabled();

    /**
     * Indicates if the function can access to the Connected System.
     *
     * @return whether the function can access the Connected System.
     */
    boolean hasAccessToConnectedSystem();

    /**
     * @return data for configuring http for proxy.
     */
    ProxyConfigurationData getProxyConfigurationData();

    /**
     * @return The cached token to be used in the execute method.
     */
    Optional<String> getAccessToken();


    /**
     * @return the attemptNumber for the execution of this function.
     */
    int getAttemptNumber();
}
