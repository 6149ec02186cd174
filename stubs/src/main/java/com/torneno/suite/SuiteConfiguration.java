// Stand-in for the platform: the suite's own address and upgrade switches, from the host's settings
// (suite.scheme, suite.serverAndPort, migration.rerunCSEncryptionMigrations).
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

  public boolean rerunCSEncryptionMigrations() {
    return HostSettings.getBoolean("migration.rerunCSEncryptionMigrations");
  }
}
