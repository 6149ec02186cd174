/*
 * Runs a configuration descriptor's state tree through an IDToDocumentVisitor by way of a
 * DefaultMapper, then rebuilds the descriptor around the transformed state.
 */
package com.torneno.connectedsystems.templateframework.transformations;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.contracts.DocumentService;
import com.torneno.connectedsystems.contracts.DocumentServiceException;
import com.torneno.connectedsystems.templateframework.transformations.visitor.IDToDocumentVisitor;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.DefaultMapper;

import java.util.Map;

public class DocumentEmbedder {

    private final DocumentService.Factory documentServiceFactory;

    public DocumentEmbedder(DocumentService.Factory documentServiceFactory) {
        this.documentServiceFactory = documentServiceFactory;
    }

    /**
     * A null descriptor, or one with null state, is returned as is. Otherwise only the entry under
     * "root" is passed to the mapper, with a DocumentService taken fresh from the factory on each
     * call. The mapper's result is cast to PropertyState and set as the state on a copy made with
     * cd.toBuilder().
     */
    public ConfigurationDescriptor convertDocuments(ConfigurationDescriptor cd) throws DocumentServiceException {
        if (cd == null || cd.getState() == null) return cd;
        Map<String, PropertyState> stateMap = cd.getState();
        PropertyState root = stateMap.get("root");
        DefaultMapper<PropertyState> mapper = new DefaultMapper<>();
        PropertyState transformedState = (PropertyState) mapper.transform(root, new IDToDocumentVisitor(documentServiceFactory.get()));
        return cd.toBuilder().withState(transformedState).build();
    }

}
