package com.torneno.plugins.jdbcdriver;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

import javax.sql.DataSource;

/**
 * Gives data sources for a JDBC connected system's configuration: a fresh one to test the settings
 * (close it when it is AutoCloseable), or the pooled one kept for those settings.
 */
public interface PluginDriverDataSourceService {
  DataSource getTestDataSource(SimpleConfiguration connectedSystemConfiguration) throws PluginDriverException;

  DataSource getCachedDataSource(SimpleConfiguration connectedSystemConfiguration) throws PluginDriverException;
}
