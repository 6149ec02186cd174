/*
 * Runs the rest of the pipeline first, then settles the documents downloaded during that run. On a
 * successful response, a visitor built from the downloaded ids rewrites the result map, the ids it
 * finds in the result are reactivated, and every other downloaded id is deleted. On a failed
 * response, all downloaded ids are deleted and the result is left alone. Nothing happens unless
 * the context can receive documents and the download service reports at least one id.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.integration.execution;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.torneno.connectedsystems.contracts.DocumentService;
import com.torneno.connectedsystems.templateframework.functions.pipeline.IntegrationPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStep;
import com.torneno.connectedsystems.templateframework.functions.pipeline.PipelineStepConstructor;
import com.torneno.connectedsystems.templateframework.functions.pipeline.integration.AbstractIntegrationPipelineStep;
import com.torneno.connectedsystems.templateframework.services.DocumentDownloadServiceImpl;
import com.torneno.connectedsystems.templateframework.transformations.visitor.TransformDocumentsVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.DefaultMapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ProcessReceivedDocumentsStep extends AbstractIntegrationPipelineStep<IntegrationResponse.Builder> {
    private static final Logger LOG = Logger.getLogger(ProcessReceivedDocumentsStep.class);
    /**
     * Called once per execution, and only when documents were downloaded, to get the service that
     * reactivates and deletes them.
     */
    private final DocumentService.Factory documentServiceFactory;

    public ProcessReceivedDocumentsStep(PipelineStep<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> next,
                                        DocumentService.Factory documentServiceFactory) {
        super(next);
        this.documentServiceFactory = documentServiceFactory;
    }

    @Override
    public IntegrationResponse.Builder execute(IntegrationTemplate template, IntegrationPipelineContext context) {
        // Downstream steps run before any document handling, so the downloaded ids cover
        // everything fetched during the execution.
        IntegrationResponse.Builder responseBuilder = super.execute(template, context);
        if (wereDocumentsDownloaded(context)) {
            DocumentDownloadServiceImpl documentDownloadService = (DocumentDownloadServiceImpl) context.getExecutionContext().getDocumentDownloadService();
            Set<Integer> allIds = documentDownloadService.getDownloadedDocumentIds();
            // A new set, so removing the kept ids below leaves the set returned by the download
            // service untouched.
            Collection<Integer> documentsToDelete = new HashSet<>(allIds);

            DocumentService documentService = documentServiceFactory.get();
            // Failed responses skip the transformation, so documentsToDelete still holds every
            // downloaded id when it reaches the delete call.
            if (responseBuilder.isSuccess()) {
                DefaultMapper<Object> mapper = new DefaultMapper<>();
                TransformDocumentsVisitor transformDocumentsVisitor = new TransformDocumentsVisitor(allIds);
                // The cast assumes the mapper returns a map when given the response's result map.
                Map<String, Object> transformedResult = (Map<String, Object>) mapper.transform(responseBuilder.getResult(), transformDocumentsVisitor);
                Set<Integer> idsInResultMap = transformDocumentsVisitor.getFoundDocumentIds();
                documentService.reactivateDocuments(idsInResultMap);
                // Example: downloaded {1, 2, 3} with only 2 referenced in the result gives 2
                // reactivated and {1, 3} deleted.
                documentsToDelete.removeAll(idsInResultMap);
                responseBuilder.toSuccess(transformedResult);
            }
            // Runs on both paths; on success it may get an empty collection when every downloaded
            // id appears in the result.
            documentService.deleteDocuments(documentsToDelete);

        }
        return responseBuilder;
    }

    public static PipelineStepConstructor<IntegrationTemplate, IntegrationPipelineContext, IntegrationResponse.Builder> getConstructor(DocumentService.Factory documentServiceFactory) {
        return next -> new ProcessReceivedDocumentsStep(next, documentServiceFactory);
    }

    /**
     * Returns false without touching the download service when the context cannot receive
     * documents; a download service of another type is logged and turned into a RuntimeException.
     */
    private boolean wereDocumentsDownloaded(IntegrationPipelineContext context) {
        if (context.canReceiveDocuments()) {
            try {
                return !((DocumentDownloadServiceImpl)context.getExecutionContext().getDocumentDownloadService()).getDownloadedDocumentIds().isEmpty();
            } catch (ClassCastException e) {
                LOG.error(e);
                throw new RuntimeException("Unexepcted error while downloading documents, ClassCastException");
            }
        }
        return false;
    }
}
