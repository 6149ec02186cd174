package com.torneno.plugins.jdbcdriver;

/**
 * Limits that apply to every SQL integration: the longest statement timeout in seconds and the most
 * rows read from one result set.
 */
public interface SqlIntegrationConfiguration {
  int getMaxTimeout();

  int getMaxRows();
}
