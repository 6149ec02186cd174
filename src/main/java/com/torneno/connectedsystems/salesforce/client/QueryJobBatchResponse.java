package com.torneno.connectedsystems.salesforce.client;

import java.io.InputStreamReader;

/**
 * This class will contain the results of the query job that is returned
 * and will allow for reading the results contained in the response.
 */
public class QueryJobBatchResponse {

    /**
     * Kept as given and never closed here; reading consumes it, so the results can be read only
     * once.
     */
    private final InputStreamReader batchStreamReader;

    public QueryJobBatchResponse(InputStreamReader batchStreamReader) {
        this.batchStreamReader = batchStreamReader;
    }

    public InputStreamReader getBatchStreamReader() {
        return batchStreamReader;
    }
}
