/*
 * Maps qualified JSON path names, built by JsonPathUtil from a path array, to index and filename
 * pairs taken from the response's document configs. Callers check containsPath before calling
 * getFilenameForPath for the same path.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.document;

import com.torneno.connectedsystems.http.converter.bodyparsing.util.JsonPathUtil;
import com.torneno.connectedsystems.http.execution.HttpResponseContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DocumentTokens {
    private Map<String, IndexFilenamePair> docTokens;

    public DocumentTokens(HttpResponseContext httpResponseContext) {
        docTokens = getDocTokens(httpResponseContext);
    }

    public DocumentTokens(Map<String, IndexFilenamePair> docTokens) {
        this.docTokens = docTokens;
    }

    /**
     * Checks whether or not the path is contained in the document configs
     */
    public boolean containsPath(String[] path) {
        String qualifiedName = JsonPathUtil.buildQualifiedName(path);
        return docTokens.containsKey(qualifiedName);
    }

    /**
     * Retrieves the filename for a point in the path
     */
    public String getFilenameForPath(String[] path) {
        String qualifiedName = JsonPathUtil.buildQualifiedName(path);
        // Needs containsPath to have been true for this path; an unknown key makes get return
        // null, and the getFilename call then throws.
        return docTokens.get(qualifiedName).getFilename();
    }

    public boolean isEmpty() {
        return docTokens.isEmpty();
    }

    private Map<String, IndexFilenamePair> getDocTokens(HttpResponseContext httpResponseContext) {
        List<DocumentConfig> docConfigs = httpResponseContext.getDocumentConfigs();
        // When there are no configs, JsonPathUtil is skipped and the result is an immutable empty
        // map, so isEmpty reports true.
        return docConfigs.isEmpty() ? Collections.emptyMap() : JsonPathUtil.unpackTargetFields(docConfigs);
    }
}
