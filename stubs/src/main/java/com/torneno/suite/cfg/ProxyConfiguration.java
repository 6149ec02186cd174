// Stand-in for the platform: the outbound HTTP proxy settings, read from the host's settings
// (proxy.enabled, proxy.host, proxy.port, proxy.authRequired, proxy.username, proxy.password,
// proxy.excludedHosts).
package com.torneno.suite.cfg;

import com.torneno.suite.host.HostSettings;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class ProxyConfiguration implements ProxyConfigurationData {

  @Override
  public boolean isEnabled() {
    return HostSettings.getBoolean("proxy.enabled");
  }

  @Override
  public String getHost() {
    return HostSettings.get("proxy.host");
  }

  @Override
  public int getPort() {
    return Integer.parseInt(HostSettings.get("proxy.port", "3128"));
  }

  @Override
  public boolean isAuthRequired() {
    return HostSettings.getBoolean("proxy.authRequired");
  }

  @Override
  public String getUsername() {
    return HostSettings.get("proxy.username");
  }

  @Override
  public String getPassword() {
    return HostSettings.get("proxy.password");
  }

  @Override
  public String getExcludedHosts() {
    return HostSettings.get("proxy.excludedHosts", "");
  }

  /** Matches host names against a list of exact names and '*' patterns, ignoring case. */
  public static class ExcludedHostsUtil {
    private final String[] hosts;

    public ExcludedHostsUtil(String excludedHosts) {
      this.hosts = excludedHosts == null ? new String[0]
          : Arrays.stream(excludedHosts.split("[,|\\s]+")).filter(h -> !h.isEmpty()).toArray(String[]::new);
    }

    public String[] getHosts() {
      return hosts.clone();
    }

    public boolean isMatch(String host) {
      if (host == null) {
        return false;
      }
      String candidate = host.toLowerCase(Locale.ROOT);
      for (String pattern : hosts) {
        String regex = Arrays.stream(pattern.toLowerCase(Locale.ROOT).split("\\*", -1))
            .map(Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("");
        if (candidate.matches(regex)) {
          return true;
        }
      }
      return false;
    }
  }
}
