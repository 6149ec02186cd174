// Stand-in for the platform: the maker's bootstrap HTTP client library, the proxy settings a client
// is built with.
package com.talsatra.bootstrap.http;

import java.util.function.Predicate;

public class ProxyConfigData {
  private final boolean enabled;
  private final String host;
  private final int port;
  private final boolean authRequired;
  private final String username;
  private final String password;
  private final Predicate<String> excludedHost;

  public ProxyConfigData(boolean enabled, String host, int port, boolean authRequired, String username,
      String password, Predicate<String> excludedHost) {
    this.enabled = enabled;
    this.host = host;
    this.port = port;
    this.authRequired = authRequired;
    this.username = username;
    this.password = password;
    this.excludedHost = excludedHost;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public boolean isAuthRequired() {
    return authRequired;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean isExcludedHost(String targetHost) {
    return excludedHost != null && excludedHost.test(targetHost);
  }
}
