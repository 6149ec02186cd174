package com.torneno.connectedsystems.migration;

import org.springframework.context.annotation.Configuration;

/**
 * The place of the connected-systems migrations in the Spring context. The framework's migrations
 * are defined by its own migration configuration; this module adds none.
 */
@Configuration
public class ConnectedSystemsMigrationsSpringConfig {
}
