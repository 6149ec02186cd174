package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.ProxyAuthenticationMethod;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Class needed for building an Amazon client configuration object based on Talsatra proxy client config data.
 */
public class ProxyDataToClientConfigurationMapper {

  /**
   * Mapping proxy configuration data to Amazon client configuration to allow for connections through the proxy.
   * @param proxyConfigurationData passed by CSTF
   * @return client configuration object
   */
  public ClientConfiguration mapToClientConfiguration(ProxyConfigurationData proxyConfigurationData) {

    ClientConfiguration clientConfiguration = new ClientConfiguration();

    // When the proxy is disabled, a default configuration is returned with no proxy, exclusion or
    // credential settings.
    if (proxyConfigurationData.isEnabled()) {
      // Set the proxy host and port
      clientConfiguration.setProxyHost(proxyConfigurationData.getHost());
      clientConfiguration.setProxyPort(proxyConfigurationData.getPort());

      // Set excluded hosts
      String[] excludedHosts = proxyConfigurationData.getExcludedHosts();
      // The SDK takes non-proxy hosts as one pipe-delimited string.
      String excludedHostsString = getPipeSeparatedHosts(excludedHosts);
      clientConfiguration.setNonProxyHosts(excludedHostsString);

      // Basic is the only proxy authentication method offered.
      List<ProxyAuthenticationMethod> proxyAuthenticationMethods = ImmutableList.of(ProxyAuthenticationMethod.BASIC);
      // Set proxy authentication data if applicable
      if (proxyConfigurationData.isAuthRequired()) {
        // The method list and credentials are set only when the proxy requires authentication.
        clientConfiguration.setProxyAuthenticationMethods(proxyAuthenticationMethods);
        clientConfiguration.setProxyUsername(proxyConfigurationData.getUsername());
        clientConfiguration.setProxyPassword(proxyConfigurationData.getPassword());
      }
    }
    return clientConfiguration;
  }

  /**
   * Joins a string array of hosts into a pipe delimited string. Used to list out hosts that will not use the proxy.
   * @param excludedHosts array of hostnames to exclude from the proxy
   * @return pipe-separated host name values
   */
  private String getPipeSeparatedHosts(String[] excludedHosts) {
    String delimiter = "|";
    // {"a.com", "b.com"} becomes "a.com|b.com", and an empty array gives "". The array must be
    // non-null.
    String excludedHostsString = String.join(delimiter, excludedHosts);
    return excludedHostsString;
  }
}
