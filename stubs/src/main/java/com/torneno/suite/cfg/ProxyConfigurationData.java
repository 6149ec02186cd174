// Stand-in for the platform: the outbound HTTP proxy settings.
package com.torneno.suite.cfg;

public interface ProxyConfigurationData {
  boolean isEnabled();

  String getHost();

  int getPort();

  boolean isAuthRequired();

  String getUsername();

  String getPassword();

  /** Hosts that bypass the proxy, separated by commas or '|'; '*' matches any run of characters. */
  String getExcludedHosts();
}
