package com.torneno.connectedsystems.templateframework.migration;

import com.torneno.connectedsystems.contracts.MigrationReencryptionService;
import com.torneno.connectedsystems.templateframework.ConnectedSystemsFeatureTogglesSpringConfig;
import com.torneno.connectedsystems.templateframework.functions.configuration.ConnectedSystemFeatureToggles;
import com.torneno.connectedsystems.templateframework.migration.connectedsystem.ConnectedSystemConnectedSystemTemplateKeyMigration;
import com.torneno.connectedsystems.templateframework.migration.connectedsystem.MergeDynamicsConnectedSystemTemplatesMigration;
import com.torneno.connectedsystems.templateframework.migration.connectedsystem.MergeSalesforceConnectedSystemTemplatesMigration;
import com.torneno.connectedsystems.templateframework.migration.connectedsystem.MergeSharepointConnectedSystemTemplatesMigration;
import com.torneno.connectedsystems.templateframework.migration.integration.MergeDynamicsIntegrationTemplatesMigration;
import com.torneno.connectedsystems.templateframework.migration.integration.MergeSalesforceIntegrationTemplatesMigration;
import com.torneno.connectedsystems.templateframework.migration.integration.MergeSharepointIntegrationTemplatesMigration;
import com.torneno.connectedsystems.templateframework.osgi.multiauth.LegacyTemplateIdNameRetriever;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;

/**
 * Spring config for connected system template migrations.
 */
@Configuration
@Import({ ConnectedSystemsFeatureTogglesSpringConfig.class })
public class ConnectedSystemTemplateMigrationSpringConfig {

  // Only the order-3 re-encryption migration uses this service; it is injected here and passed to
  // that migration's constructor.
  @Autowired
  private MigrationReencryptionService migrationReencryptionService;

  /**
   * This migration should run FIRST- it converts older StoredForms to a new UI form
   * before all other migrations run.
   */
  @Bean
  @Order(1)
  public StoredFormToUIFormMigration storedFormToUIFormMigration(ConnectedSystemFeatureToggles connectedSystemFeatureToggles) {
    // Order 1 puts this first, so every later migration sees descriptors in UI form.
    return new StoredFormToUIFormMigration(connectedSystemFeatureToggles);
  }

  /**
   * Sets the connectedSystemTemplateKey on connected systems that do not have one yet,
   * using the legacy template id retriever.
   */
  @Bean
  @Order(2)
  public ConnectedSystemConnectedSystemTemplateKeyMigration connectedSystemConnectedSystemTemplateKeyMigration(
      ConnectedSystemFeatureToggles connectedSystemFeatureToggles,
      TemplateIdRetriever templateIdRetriever) {
    // The retriever comes from the templateIdRetriever bean below. Order 2 places this before the
    // merges at orders 4, 6 and 8. The retriever therefore sees template ids as they were stored,
    // before any merge rewrites them.
    return new ConnectedSystemConnectedSystemTemplateKeyMigration(connectedSystemFeatureToggles, templateIdRetriever);
  }

  /**
   * Re-encrypts saved encrypted text in the shared config parameters with the internal key.
   */
  @Bean
  @Order(3)
  public MigrateConnectedSystemTemplateSharedConfigParametersToInternalKey migrateConnectedSystemTemplateSharedConfigParametersToInternalKey() {
    // Order 3 runs the re-encryption after the template key step and before any template merge.
    // Its toggle state never depends on feature toggles, because the migration's isEnabled always
    // returns true.
    return new MigrateConnectedSystemTemplateSharedConfigParametersToInternalKey(migrationReencryptionService);
  }

  /**
   * Migrate existing SharePoint Connected Systems to consolidated SharePoint CSP.
   */
  @Bean
  @Order(4)
  public MergeSharepointConnectedSystemTemplatesMigration mergeSharepointConnectedSystemTemplatesMigration(
    ConnectedSystemFeatureToggles connectedSystemFeatureToggles
  ) {
    // For each vendor, the connected-system merge (4, 6, 8) is ordered just before the matching
    // integration merge (5, 7, 9).
    return new MergeSharepointConnectedSystemTemplatesMigration();
  }
  /**
   * Migrate existing SharePoint Integrations to consolidated SharePoint Integration.
   */
  @Bean
  @Order(5)
  public MergeSharepointIntegrationTemplatesMigration mergeSharepointIntegrationTemplatesMigration(
    ConnectedSystemFeatureToggles connectedSystemFeatureToggles
  ) {
    return new MergeSharepointIntegrationTemplatesMigration();
  }

  /**
   * Migrate existing Salesforce Connected Systems to consolidated Salesforce CSP.
   */
  @Bean
  @Order(6)
  public MergeSalesforceConnectedSystemTemplatesMigration mergeSalesforceConnectedSystemTemplatesMigration() {
    return new MergeSalesforceConnectedSystemTemplatesMigration();
  }
  /**
   * Migrate existing Salesforce Integrations to consolidated Salesforce Integration.
   */
  @Bean
  @Order(7)
  public MergeSalesforceIntegrationTemplatesMigration mergeSalesforceTemplatesMigration() {
    return new MergeSalesforceIntegrationTemplatesMigration();
  }

  /**
   * Migrate existing Dynamics Connected Systems to consolidated Dynamics CSP.
   */
  @Bean
  @Order(8)
  public MergeDynamicsConnectedSystemTemplatesMigration mergeDynamicsConnectedSystemTemplatesMigration() {
    return new MergeDynamicsConnectedSystemTemplatesMigration();
  }

  /**
   * Migrate existing Dynamics Integrations to consolidated Dynamics Integration.
   */
  @Bean
  @Order(9)
  public MergeDynamicsIntegrationTemplatesMigration mergeDynamicsIntegrationTemplatesMigration() {
    return new MergeDynamicsIntegrationTemplatesMigration();
  }

  // This bean has no @Order because it is not a migration. It only supplies the
  // TemplateIdRetriever injected into the order-2 bean.
  @Bean
  public TemplateIdRetriever templateIdRetriever() {
    return new LegacyTemplateIdNameRetriever();
  }

}
