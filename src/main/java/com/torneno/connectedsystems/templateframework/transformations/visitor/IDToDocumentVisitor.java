package com.torneno.connectedsystems.templateframework.transformations.visitor;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.contracts.DocumentService;

/**
 * For a document, the property state value should be of type document. So we will visit
 * each document property state value and replace the document id with the document
 * retrieved from the {@link DocumentService}.
 */
public class IDToDocumentVisitor extends PropertyStateVisitor<Context<PropertyState>> {
    private final DocumentService documentService;

    public IDToDocumentVisitor(DocumentService documentService) {
        this.documentService = documentService;
    }

    @Override
    public PropertyState visitBefore(final PropertyState propertyState, final Context<PropertyState> context) {
        TypeReference documentType = TypeReference.from(SystemType.DOCUMENT);
        if(documentType.equals(propertyState.getType())) {
            Object value = propertyState.getValue();
            //if there is no document, set a null value
            if(value == null) {
                // A missing id maps to a null document without calling the service.
                return propertyState.setValue(null);
            }
            // Stored ids may be Integer or Long. Any other value type throws ClassCastException.
            long id = value instanceof Integer ? ((Integer)value).longValue() : ((Long) value).longValue();
            Document document = documentService.getDocument(id);
            return propertyState.setValue(document);
        }
        return propertyState;
    }

}
