/*
 * Wraps the next integration step so that, when the template descriptor reports supportsRYOW and
 * record types are synced from the configured source, the matching synced records are reloaded
 * after a successful call. Before the call, the step derives a source URN from the connected
 * system and the "object" configuration value, and looks up the replicated record types for it. A
 * reservation is claimed only when such types exist, and it is held across both the integration
 * call and the replica load. After a successful call, the row ids are read from the response
 * metadata and passed to one unbatched load covering every synced type. Sync failures are logged
 * and never change the returned response.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.records;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.data.client.Reservation;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.ads.reservation.DataClientReservationSupplier;
import com.torneno.record.data.recordloaders.ads.reservation.ReservationSource;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ImmediateSyncService;
import com.torneno.record.service.RecordDataLoadUpdate;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.service.SupportedRecordTypeDefinitionServiceAdapter;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For the given connected system, updates all synced records matching the row ids returned by the
 * integration. Only applies when the integration template descriptor supports RYOW and there are
 * record types synced from the integration's source.
 * <p>
 * This step validates the entity name and row ids returned in the response metadata, then requests
 * a replica load for each synced record type.
 *
 */
public class UpdateSyncedRecordsStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {

  private static final Logger LOG = LoggerFactory.getLogger(UpdateSyncedRecordsStep.class);
  /**
   * Configuration property path whose value names the source the synced record types are matched
   * against.
   */
  @VisibleForTesting
  static final String OBJECT = "object";
  /**
   * Response metadata key for the entity name; it is only checked to be non-empty and is not
   * passed on to the load.
   */
  @VisibleForTesting
  static final String ENTITY = "entity";
  /**
   * Response metadata key holding the row ids; the value is cast to List<String>, so any other
   * type fails inside the catch below and is only logged.
   */
  @VisibleForTesting
  static final String ROW_IDS = "rowIds";
  private final SupportedRecordTypeDefinitionServiceAdapter recordTypeDefinitionService;
  private final ImmediateSyncService immediateSyncService;
  private final ConnectedSystemTemplateRegistry registry;
  private final SourceTableUrnGenerator sourceTableUrnGenerator;
  private final DataClientReservationSupplier dataClientReservationSupplier;
  private final ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory;

  /**
   * Returns a factory that builds the step once the pipeline supplies the next step, capturing the
   * shared services for each instance.
   */
  public static PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> getConstructor(
      SupportedRecordTypeDefinitionServiceAdapter recordTypeDefinitionService,
      ImmediateSyncService immediateSyncService,
      DataClientReservationSupplier dataClientReservationSupplier,
      ConnectedSystemTemplateRegistry registry,
      SourceTableUrnGenerator sourceTableUrnGenerator,
      ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory) {
    return next -> new UpdateSyncedRecordsStep(next, recordTypeDefinitionService,
        immediateSyncService, dataClientReservationSupplier, registry, sourceTableUrnGenerator,
        replicaLoadContextBuilderFactory);
  }

  public UpdateSyncedRecordsStep(
      PipelineStep<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> next,
      SupportedRecordTypeDefinitionServiceAdapter recordTypeDefinitionService,
      ImmediateSyncService immediateSyncService,
      DataClientReservationSupplier dataClientReservationSupplier,
      ConnectedSystemTemplateRegistry registry,
      SourceTableUrnGenerator sourceTableUrnGenerator,
      ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory) {
    super(next);
    this.recordTypeDefinitionService = recordTypeDefinitionService;
    this.immediateSyncService = immediateSyncService;
    this.dataClientReservationSupplier = dataClientReservationSupplier;
    this.registry = registry;
    this.sourceTableUrnGenerator = sourceTableUrnGenerator;
    this.replicaLoadContextBuilderFactory = replicaLoadContextBuilderFactory;
  }

  @Override
  public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {
    final ConnectedSystemData connectedSystemData = context.getConnectedSystem();
    // Stays false unless the descriptor supports RYOW and at least one record type is synced from
    // the source, which gates both the reservation and the sync.
    boolean syncRecords = false;
    List<? extends SupportsReadOnlyReplicatedRecordType> syncedRecordTypes = List.of();

    if (registry.getIntegrationTemplateDescriptor(context.getTemplateId()).supportsRYOW()) {
      // Computed before the integration runs, so a failure here propagates out of execute and the
      // next step never runs.
      final String sourceName = sourceNameFromContext(context);
      syncedRecordTypes = syncedRecordTypesForSource(sourceName, connectedSystemData);
      syncRecords = !syncedRecordTypes.isEmpty();
    }

    // The resource is null when no sync is needed; try-with-resources skips closing a null
    // resource. Otherwise the reservation is closed when the block exits, whether by return or by
    // an exception from the next step.
    try (Reservation reservation = syncRecords ? dataClientReservationSupplier.claim(ReservationSource.SALESFORCE) : null) {
      IntegrationResponse.Builder executeResultBuilder = next.execute(template, context);

      // Failed responses and templates without synced types are returned untouched.
      if (executeResultBuilder.isSuccess() && syncRecords) {
        try {
          final Map<String, Object> metadata = executeResultBuilder.getMetadata();
          final var entityName = (String) metadata.get(ENTITY);
          final var rowIds = (List<String>) metadata.get(ROW_IDS);

          // For example, metadata with entity "Account" but an empty rowIds list fails here; the
          // exception is caught below and logged, and the response is still returned.
          if (entityName == null || rowIds == null || entityName.isEmpty() || rowIds.isEmpty()) {
            final String errorMsg = String.format(
                "Invalid entityName: %s or rowIds: %s found for Connected System: %s", entityName, rowIds,
                connectedSystemData.getUuid());
            throw new RuntimeException(errorMsg);
          }
          // Send a replica load request for the affected record types.
          syncUpdatedRecords(rowIds, syncedRecordTypes, reservation);
        } catch (Exception e) {
          // Catches every failure from reading the metadata through the load, so syncing never
          // fails an integration that already succeeded.
          final String errorMsg = String.format("Error syncing updated records for Connected System: %s", connectedSystemData.getUuid());
          LOG.error(errorMsg, e);
        }
      }
      return executeResultBuilder;
    }
  }

  /**
   * Reads the value at the "object" path from the configuration's root state; a null value makes
   * toString throw.
   */
  private static String sourceNameFromContext(IntegrationPipelineContext context) {
    return context.getIntegrationConfigDescriptor()
        .getRootState()
        .getPropertyStateAtPath(new PropertyPath(OBJECT))
        .getValue()
        .toString();
  }

  /**
   * Builds one update per record type, each with its own HashSet copy of the ids, so duplicates
   * collapse. For example, ids ["a","a","b"] and two types give two updates, each with {a, b}. All
   * updates then go in a single unbatched load marked as a source write, carrying the reservation
   * claimed in execute.
   */
  private void syncUpdatedRecords(
      List<String> recordIds,
      List<? extends SupportsReadOnlyReplicatedRecordType> syncedRecordTypes,
      Reservation reservation) {
    final List<RecordDataLoadUpdate> updateList = syncedRecordTypes.stream()
        .map(recordType -> new RecordDataLoadUpdate(recordType, new HashSet<>(recordIds)))
        .collect(Collectors.toList());

    immediateSyncService.loadUpdatesWithoutBatches(updateList,
        replicaLoadContextBuilderFactory.create()
            .cause(ReplicaLoadCause.SOURCE_WRITE)
            .sourceWriteOrigin(ReplicaSourceWriteOrigin.CONNECTED_SYSTEM_SALESFORCE)
            .reservation(reservation)
            .build());
  }

  private List<? extends SupportsReadOnlyReplicatedRecordType> syncedRecordTypesForSource(
      String sourceName, ConnectedSystemData connectedSystemData) {
    // The generated URN is converted to its string form, which serves as the source key for the
    // record type lookup.
    final String sourceUuid = ((Object) sourceTableUrnGenerator.generate(
        RecordSourceType.CONNECTED_SYSTEM,
        connectedSystemData.getUuid(),
        sourceName)).toString();

    // The set removes duplicate ids before the definitions are fetched by id.
    Set<Long> recordTypeIds = new HashSet<>(recordTypeDefinitionService
        .getReplicatedRecordTypeIdsBySourceUuidAsAdmin(sourceUuid));

    // Returning early skips the definition lookup, and the empty result keeps syncRecords false.
    if (recordTypeIds.isEmpty()) {
      return List.of();
    }

    return recordTypeDefinitionService.getByIdsAsAdmin(recordTypeIds);
  }
}
