/*
 * Builds the HttpResponseContext for one outbound call from the integration's parameter
 * dictionary. getContext first derives the runtime body parse type from the bodyParseType and
 * shouldReceiveDocuments entries. When that type does not receive documents, the context carries
 * only the diagnostic builder, parse type, endpoint URL and integration UUID. Otherwise it also
 * gets a target folder id read from receiveFolderConfig, document configs mapped from
 * documentConfig, and a buildSchema flag. One DocumentConfigMapper is created per factory and
 * reused on every call.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.http.converter.OutboundIntegrationMetadata;
import com.torneno.connectedsystems.http.converter.bodyparsing.BodyParseType;
import com.torneno.connectedsystems.http.converter.bodyparsing.RuntimeBodyParseType;
import com.torneno.connectedsystems.http.converter.bodyparsing.document.DocumentConfig;
import com.torneno.connectedsystems.http.converter.bodyparsing.document.DocumentConfigMapper;
import com.torneno.core.Constants;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

/**
 * Creates a HttpResponseContext.
 */
public class HttpResponseContextFactory {

    /**
     * Same value that retrieveFolderId falls back to when no folder can be resolved.
     */
    public static final int DEFAULT_FOLDER_ID = -1;

    private final DocumentConfigMapper documentConfigMapper;

    public HttpResponseContextFactory() {
        documentConfigMapper = new DocumentConfigMapper();
    }

    public HttpResponseContext getContext(com.torneno.core.data.Dictionary parameters,
                                          DiagnosticBuilder diagnosticBuilder,
                                          String endpointUrl, boolean buildSchemaEnabled,
                                          OutboundIntegrationMetadata outboundIntegrationMetadata) {

        // Resolved before anything else because the parse type decides whether the
        // document-related parameters are read at all.
        RuntimeBodyParseType runtimeBodyParseType = getRuntimeBodyParseType(parameters);
        HttpResponseContext.Builder contextBuilder = HttpResponseContext.builder()
            .diagnosticBuilder(diagnosticBuilder)
            .runtimeBodyParseType(runtimeBodyParseType)
            .endpointUrl(endpointUrl)
            .integrationUuid(outboundIntegrationMetadata.getUuid());

        // Parse types without documents skip the folder and document config lookups, so the
        // buildSchema flag is never set on their context.
        if (!runtimeBodyParseType.doesReceiveDocs()) {
            return contextBuilder.build();
        }

        long folderId = retrieveFolderId(parameters);

        // Stays null unless documentConfig holds a list of dictionaries; a value of any other type
        // reaches the mapper as null instead of being cast.
        com.torneno.core.data.Dictionary[] documentConfig = null;
        Value docConfigValue = parameters.getValue("documentConfig");
        if (Type.LIST_OF_DICTIONARY.equals(docConfigValue.getType())) {
            documentConfig = (com.torneno.core.data.Dictionary[]) docConfigValue.getRuntimeValue().getValue();
        }
        List<DocumentConfig> configs = documentConfigMapper.map(documentConfig);

        return contextBuilder.docFolder(folderId).documentConfigs(configs).flag("buildSchema", buildSchemaEnabled).build();
    }

    private RuntimeBodyParseType getRuntimeBodyParseType(Dictionary parameters) {
        // The cast assumes the stored key is a String; a missing or unrecognised key falls through
        // every branch to RAW.
        String bodyParseTypeKey = (String) parameters.getAtKey("bodyParseType");
        // Only an entry equal to Constants.BOOLEAN_TRUE counts, so a missing entry means false;
        // the flag affects only the two JSON variants, e.g. JSON with the flag set gives
        // JSON_WITH_DOCS, while BINARY and RAW ignore it.
        boolean shouldReceiveB64Document = Constants.BOOLEAN_TRUE.equals(parameters.getAtKey("shouldReceiveDocuments"));

        if (BodyParseType.BINARY.getValue().equals(bodyParseTypeKey)) {
            return RuntimeBodyParseType.BINARY;
        } else if (BodyParseType.JSON.getValue().equals(bodyParseTypeKey)) {
            return shouldReceiveB64Document ? RuntimeBodyParseType.JSON_WITH_DOCS : RuntimeBodyParseType.JSON;
        } else if (BodyParseType.JSON19_3.getValue().equals(bodyParseTypeKey)) {
            return shouldReceiveB64Document ? RuntimeBodyParseType.JSON_WITH_DOCS_19_3 : RuntimeBodyParseType.JSON_19_3;
        } else {
            return RuntimeBodyParseType.RAW;
        }
    }

    private long retrieveFolderId(com.torneno.core.data.Dictionary parameters) {
        // Kept at -1 when receiveFolderConfig is absent or its value casts to null.
        long folderId = -1L;
        com.torneno.core.data.Dictionary folderConfig = (com.torneno.core.data.Dictionary) parameters.getAtKey("receiveFolderConfig");
        if (folderConfig != null) {
            Value folderIdValue = folderConfig.getValue("value");
            // The folder value is converted through the folder type using the default session, and
            // the result is unboxed only after the null check.
            Integer folderObject = (Integer) Type.FOLDER.castStorage(folderIdValue, DefaultSession.getDefaultSession());
            if (folderObject != null) {
                folderId = folderObject;
            }
        }

        return folderId;
    }
}
