package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;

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

    /**
     * Contexts that predate autoscaling report it as off.
     *
     * @return whether the platform scales data source connections automatically.
     */
    default boolean isAutoscaleEnabled() {
        return false;
    }

    /**
     * @return the service that saves documents received by an integration, or null where the
     * context offers none.
     */
    default DocumentDownloadService getDocumentDownloadService() {
        return null;
    }

    /**
     * @return the configuration of the plug-in providing the template, or null where the context
     * offers none.
     */
    default PluginConfiguration getPluginConfiguration() {
        return null;
    }

    /**
     * @return the tester for data source connections, or null where the context offers none.
     */
    default DataSourceConnectionTester getDataSourceConnectionTester() {
        return null;
    }
}
