package com.talsatra.connectedsystems.templateframework.sdk;

/**
 * Describes the proxy configuration used when the configured http client is being used.
 */
public interface ProxyConfigurationData {
    /**
     * @return whether or not any kind of proxy configuration is in place.
     */
    boolean isEnabled();

    /**
     * @return the host
     */
    String getHost();

    /**
     * @return the port
     */
    int getPort();

    /**
     * @return whether or not the proxy needs authentication.
     */
    boolean isAuthRequired();

    /**
     * @return the username to be used to authenticate to the proxy.
     */
    String getUsername();

    /**
     * @return the password to be used to authenticate to the proxy.
     */
    String getPassword();

    /**
     * @return the hosts which should not go through the proxy configured in the system config.
     */
    String[] getExcludedHosts();

    /**
     * @param host the host to check
     * @return a boolean indicating whether a given host should be excluded from the proxy.
     */
    boolean isExcludedHost(String host);
}
