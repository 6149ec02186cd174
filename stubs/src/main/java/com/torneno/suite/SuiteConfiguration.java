// Stand-in for the platform: the suite's own address and upgrade switches, from the host's settings
// (suite.scheme, suite.serverAndPort, suite.contextPath,
// migration.rerunCSEncryptionMigrations).
package com.torneno.suite;

import com.torneno.suite.host.HostSettings;

public class SuiteConfiguration {
  public String getServerAndPort() {
    return HostSettings.get("suite.serverAndPort", "localhost:" + HostSettings.get("port", "8080"));
  }

  public String getScheme() {
    return HostSettings.get("suite.scheme", "http");
  }

  public String getSchemeAndAuthority() {
    return getScheme() + "://" + getServerAndPort();
  }

  /** The suite's address with its context path (suite.contextPath, default /suite). */
  public String getSuiteBaseUri() {
    return getSchemeAndAuthority() + HostSettings.get("suite.contextPath", "/suite");
  }

  public boolean rerunCSEncryptionMigrations() {
    return HostSettings.getBoolean("migration.rerunCSEncryptionMigrations");
  }
}
