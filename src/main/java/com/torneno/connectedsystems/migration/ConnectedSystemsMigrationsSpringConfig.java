package com.torneno.connectedsystems.migration;

import com.torneno.connectedsystems.contracts.CstfConnectedSystemMigration;
import com.torneno.connectedsystems.contracts.CstfIntegrationMigration;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.encryption.EncryptionService;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The place of the connected-systems migrations in the Spring context: the framework's migrations
 * (defined by its own migration configuration) as migrations of stored objects, and the
 * re-encryption they use.
 */
@Configuration
public class ConnectedSystemsMigrationsSpringConfig {

  @Bean
  public ConnectedSystemsMigrations connectedSystemsMigrations(
      ObjectProvider<CstfIntegrationMigration> integrationMigrations,
      ObjectProvider<CstfConnectedSystemMigration> connectedSystemMigrations) {
    return new ConnectedSystemsMigrations(integrationMigrations.orderedStream().collect(Collectors.toList()),
        connectedSystemMigrations.orderedStream().collect(Collectors.toList()));
  }

  @Bean
  public MigrationReencryptionServiceAdapter migrationReencryptionServiceAdapter(EncryptionService encryptionService,
      InternalEncryptionService internalEncryptionService) {
    return new MigrationReencryptionServiceAdapter(encryptionService, internalEncryptionService);
  }
}
