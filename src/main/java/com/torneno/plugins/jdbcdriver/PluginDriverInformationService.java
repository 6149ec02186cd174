package com.torneno.plugins.jdbcdriver;

import java.util.Set;

/**
 * Lists the JDBC driver plugins that are installed.
 */
public interface PluginDriverInformationService {
  Set<String> getAllPluginDriverKeys();
}
