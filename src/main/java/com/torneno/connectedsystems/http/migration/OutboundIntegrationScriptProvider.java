/*
 * Builds the ordered list of outbound integration migrations once per provider and hands subsets
 * of it to OutboundIntegrationMigrationScript, which runs them and then regenerates the
 * integration's definition. The fixed local migrations come first, followed by those supplied by
 * the shared connected-systems migrations bean. For export files the servant filters the full list
 * against that shared set. For persisted objects, only the migrations the flag handler reports as
 * not yet run are kept.
 */
package com.torneno.connectedsystems.http.migration;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.connectedsystems.contracts.MigrationReencryptionService;
import com.torneno.connectedsystems.migration.ConnectedSystemsMigrations;
import com.torneno.connectedsystems.migration.MigrationReencryptionServiceAdapter;
import com.torneno.connectedsystems.migration.MigrationScriptProviderServant;
import com.torneno.connectedsystems.migration.http.ReencryptHttpSecrets;
import com.torneno.connectedsystems.migration.http.SetIntegrationTypeAttribute;
import com.torneno.migration.Migration;
import com.torneno.migration.MigrationFlagHandler;
import com.torneno.migration.MigrationScript;
import com.torneno.migration.MigrationScriptProvider;
import com.torneno.migration.MigrationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * {@link MigrationScriptProvider} for outbound integration objects
 */
public class OutboundIntegrationScriptProvider extends MigrationScriptProvider {
    private static final Logger LOG = Logger.getLogger(OutboundIntegrationScriptProvider.class);

    /**
     * Passed to the base class so this provider's migrations are tagged with the outbound
     * integration type.
     */
    public static final MigrationType MIGRATION_TYPE = MigrationType.OUTBOUND_INTEGRATION;

    /**
     * Looked up from the application context when the class is initialized; both
     * initializeMigrations and getScriptForIx read it.
     */
    private static final ConnectedSystemsMigrations connectedSystemsMigrations = (ConnectedSystemsMigrations)ApplicationContextHolder.getBean(ConnectedSystemsMigrations.class);

    private final MigrationScriptProviderServant migrationScriptProviderServant = new MigrationScriptProviderServant();

    public OutboundIntegrationScriptProvider() {
        // The list is built in a static method because it has to exist before the superclass
        // constructor runs.
        this(LOG, initializeMigrations());
    }

    private OutboundIntegrationScriptProvider(Logger log, List<Migration> migrations) {
        super(log, migrations, MIGRATION_TYPE);
    }

    /**
     * Migrations run in the order they are added here.
     */
    private static List<Migration> initializeMigrations() {
        List<Migration> migrations = new ArrayList<>();
        // Later migrations here branch on oi.getIntegrationType(), and they are added after this
        // one.
        migrations.add(new SetIntegrationTypeAttribute());
        migrations.add(new SetInheritUrlSharedParam());
        migrations.add(new SetNewVersionAndConversionBoolean());
        migrations.add(new SetRuleDefinition());
        migrations.add(new SetIntegrationTemplateRuleDefinition());
        // The re-encryption migration gets its service from the application context, cast to the
        // MigrationReencryptionService contract.
        migrations.add(new ReencryptHttpSecrets((MigrationReencryptionService) ApplicationContextHolder.getBean(MigrationReencryptionServiceAdapter.class)));
        migrations.add(new SetIsRequestResponseLoggingEnabled());
        // Shared connected-systems migrations go last; getScriptForIx passes this same set to the
        // filter.
        migrations.addAll(connectedSystemsMigrations.getMigrationsForIntegrations());
        // The returned list is read-only, so its order cannot be changed after construction.
        return Collections.unmodifiableList(migrations);
    }

    /**
     * @return The script needed to migrate the export file (IX) to the currently running version.
     */
    public MigrationScript getScriptForIx() {
        // The servant receives both the full list and the shared set; the selection rule lives in
        // filterMigrationsForIx.
        List<Migration> migrationsIx = migrationScriptProviderServant.filterMigrationsForIx(getMigrations(), connectedSystemsMigrations.getMigrationsForIntegrations());
        return new OutboundIntegrationMigrationScript(migrationsIx, LOG);
    }

    /**
     * @return The script needed to migrate the persisted objects to the currently running version.
     * The migration script will only carry the migrations that have not been run according to the
     * migration flag handler.
     */
    public MigrationScript getScriptForPersistedObjects(MigrationFlagHandler migrationFlagHandler) {
        // getMigrationsNotRun is inherited from the base provider and consults the flag handler.
        List<Migration> migrationsNotRun = getMigrationsNotRun(migrationFlagHandler);
        return new OutboundIntegrationMigrationScript(migrationsNotRun, LOG);
    }
}
