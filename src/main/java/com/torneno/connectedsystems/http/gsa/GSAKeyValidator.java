package com.torneno.connectedsystems.http.gsa;

import com.torneno.connectedsystems.http.functions.ConnectedSystemParseGSAKeyFunction;
import com.torneno.suiteapi.knowledge.Document;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Validate the JSON key file/content by validating the file format first, then parsing the file contents and
 * validating the JSON node content.
 */
public final class GSAKeyValidator {

    /* File extension to determine file type. */
    private static final String JSON_EXTENSION = ".json";

    /**
     * Compared inclusively against Document.getSize(), so a document of exactly this size still
     * passes.
     */
    public static final int MAX_FILE_SIZE = 10280;

    private GSAKeyValidator() {
        // Utility class - cannot instantiate
    }

    /**
     * Determines whether this is a JSON file
     *
     * @param fileName the filename including extension
     * @return true if is a JSON file type, false otherwise
     */
    public static boolean isFileTypeJSON(String fileName) {
        // The match is case-sensitive and checks only the suffix, so "key.JSON" is rejected. A
        // null name throws NullPointerException.
        return fileName.endsWith(JSON_EXTENSION);
    }

    /**
     * Determines if file size is within max specified
     *
     * @param document the file document
     * @return true if file size is valid, false otherwise
     */
    public static boolean isFileSizeValid(Document document) {
        int fileSize = document.getSize();
        return fileSize <= MAX_FILE_SIZE;
    }

    /**
     * Checks the JSON of the GSA Key object and determines if the necessary keys are present
     *
     * @param jsonNode is of the GSA Key file
     * @return true if all required keys are present, false otherwise
     */
    public static boolean areKeysPresent(JsonNode jsonNode) {
        // Stops at the first missing key. Only presence is checked, so a key with a JSON null
        // value still counts. An empty key list accepts any node.
        for (String key : ConnectedSystemParseGSAKeyFunction.GSA_KEYS_LIST) {
            if (!jsonNode.has(key)) {
                return false;
            }
        }
        return true;
    }
}
