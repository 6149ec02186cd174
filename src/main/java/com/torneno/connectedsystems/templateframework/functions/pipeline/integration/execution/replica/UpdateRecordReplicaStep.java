/*
 * Refreshes replicated record data straight after a successful integration write, so later reads
 * see the rows just written. The step runs the rest of the pipeline first. It then looks up the
 * template descriptor in the registry, and only if that template opts in does it read the entity
 * name and row IDs from the response metadata. Those values go to updateAds, which resolves the
 * entity to a source-table URN and the replicated record types behind it, then asks the update
 * service to reload those rows. Any failure in this work is logged, and the integration response
 * is returned unchanged.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution.replica;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.RecordDataLoadUpdate;
import com.torneno.record.service.RecordUpdateService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.service.SupportedRecordTypeDefinitionServiceAdapter;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Pipeline Step that handles the update of Action Data Structures (ADS) (Read Your Own Writes or RYOW) instantaneously
 * for the rows written by a successful integration execution.
 *
 */
public class UpdateRecordReplicaStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {

    /**
     * The five collaborators are set once by the constructor and only read afterwards.
     */
    private final SupportedRecordTypeDefinitionServiceAdapter recordTypeDefinitionService;
    private final RecordUpdateService recordReplicaUpdateService;
    private final ConnectedSystemTemplateRegistry registry;
    private final SourceTableUrnGenerator sourceTableUrnGenerator;
    private final ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory;


    /**
     * Keys into the response metadata. The entity value is cast to String and the row IDs value to
     * a List, so a value of another type throws ClassCastException, which the catch in execute
     * logs.
     */
    private static final String ENTITY = "entity";
    private static final String ROW_IDS = "rowIds";

    private static final Logger LOG = LoggerFactory.getLogger(UpdateRecordReplicaStep.class);

    /**
     * Returns a factory that holds the shared services now and takes the downstream step later.
     * Each call of the lambda builds a new step around the given next step.
     */
    public static PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder>  getConstructor(
        SupportedRecordTypeDefinitionServiceAdapter recordTypeDefinitionService,
        RecordUpdateService recordReplicaUpdateService,
        ConnectedSystemTemplateRegistry registry,
        SourceTableUrnGenerator sourceTableUrnGenerator,
        ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory
    ) {
        return next -> new UpdateRecordReplicaStep(
            next,
            recordTypeDefinitionService,
            recordReplicaUpdateService,
            registry,
            sourceTableUrnGenerator,
            replicaLoadContextBuilderFactory);
    }

    public UpdateRecordReplicaStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder>  next,
          SupportedRecordTypeDefinitionServiceAdapter recordTypeDefinitionService,
          RecordUpdateService recordReplicaUpdateService,
          ConnectedSystemTemplateRegistry registry,
          SourceTableUrnGenerator sourceTableUrnGenerator,
          ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory) {
        super(next);
        this.recordTypeDefinitionService = recordTypeDefinitionService;
        this.recordReplicaUpdateService = recordReplicaUpdateService;
        this.registry = registry;
        this.sourceTableUrnGenerator = sourceTableUrnGenerator;
        this.replicaLoadContextBuilderFactory = replicaLoadContextBuilderFactory;
    }

    @Override
    public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {

        // The downstream steps run first, so the replica update acts on the outcome of the real
        // integration call rather than before it.
        IntegrationResponse.Builder executeResultBuilder = next.execute(template, context);

        // If it's an error result then return
        if (!executeResultBuilder.isSuccess()) {
            return executeResultBuilder;
        }

        // Read outside the try block so the catch can still name the connected system in its log
        // message.
        ConnectedSystemData connectedSystemData = context.getConnectedSystem();
        // Failures while updating the replicas are logged and do not fail the integration result
        try {
            TemplateId templateId = context.getTemplateId();
            // A template that has not opted in skips the whole replica update, and the response
            // passes through untouched.
            IntegrationTemplateDescriptor integrationTemplateDescriptor = registry.getIntegrationTemplateDescriptor(templateId);

            // Check if the integration template has opted in to RYOW
            if (integrationTemplateDescriptor.supportsRYOW()) {
                Map<String, Object> metadata = executeResultBuilder.getMetadata();
                String entityName = (String) metadata.get(ENTITY);
                List<String> rowIds = (List<String>) metadata.get(ROW_IDS);
                // Example: metadata with entity "Account" and rowIds ["a1", "a2"] passes this
                // check. A missing key, an empty string or an empty list throws here instead. The
                // catch below turns that into a log entry, so the caller still gets the success
                // result.
                if (entityName == null || rowIds == null || entityName.isEmpty() || rowIds.isEmpty()) {
                    String errorMsg = String.format("Invalid entityName: %s or rowIds: %s found for Connected System: %s", entityName, rowIds, connectedSystemData.getUuid());
                    throw new RuntimeException(errorMsg);
                }
                updateAds(entityName, rowIds, connectedSystemData);
            }
        }
        catch (Exception e) {
            // Every Exception from the lookup, the casts, the validation or updateAds ends here
            // and is swallowed after logging. Errors are not caught.
            String errorMsg = String.format("Error during RYOW execution for Connected System: %s", connectedSystemData.getUuid());
            LOG.error(errorMsg, e);
        }

        // The builder returned is the one the downstream steps produced, whether or not the
        // replica update succeeded.
        return executeResultBuilder;
    }

    /**
     * Builds the source-table URN from the connected system UUID and the entity name, then fetches
     * the IDs of the record types replicated from that URN and loads those types. Each type is
     * paired with the same set of row IDs, and the whole list goes to the update service in one
     * call, tagged as a source-write load. Copying the row IDs into a HashSet drops any
     * duplicates. If no record type replicates the entity, the update list is empty and is still
     * passed to the service.
     */
    private void updateAds(String entityName, List<String> rowIds, ConnectedSystemData connectedSystemData){
        // Create a Set of the row IDs to pass into the RecordDataLoadUpdate constructor
        Set<Object> rowIdsSet = new HashSet<>(rowIds);

        // Get the URN for this specific CS Entity
        String urn = sourceTableUrnGenerator.generate(RecordSourceType.CONNECTED_SYSTEM, connectedSystemData.getUuid(), entityName).toString();

        // Get the record replicas (actually record type IDs)
        Set<Long> replicatedRecordTypeIdsBySourceUuid = new HashSet<>(recordTypeDefinitionService.getReplicatedRecordTypeIdsBySourceUuidAsAdmin(urn));

        // Get the record types themselves from the IDs
        List<? extends SupportsReadOnlyReplicatedRecordType> replicatedRecordTypes = recordTypeDefinitionService.getByIdsAsAdmin(replicatedRecordTypeIdsBySourceUuid);

        // Convert each replicated record type to a RecordDataLoadUpdate object
        List<RecordDataLoadUpdate> updateList = replicatedRecordTypes.stream()
            .map(recordType -> new RecordDataLoadUpdate(recordType, rowIdsSet))
            .collect(Collectors.toList());

        // Load the updates for all the row IDs
        recordReplicaUpdateService.loadUpdatesWithoutBatches(updateList,
                replicaLoadContextBuilderFactory.create()
                        .cause(ReplicaLoadCause.SOURCE_WRITE)
                        .sourceWriteOrigin(ReplicaSourceWriteOrigin.CONNECTED_SYSTEM_SALESFORCE)
                        .build());
    }

}
