package com.torneno.connectedsystems.salesforce.query;

import com.torneno.record.data.query.Cursor;

/**
 * Cursor used for ModernSource Salesforce.
 * Contains the job id and a startIndex variable that can be used between multiple batches.
 */
public final class SalesforceCursor implements Cursor {
    /**
     * Immutable, so moving to a later batch takes a new cursor carrying the same job id.
     */
    private final int startIndex;
    private final String jobId;

    public SalesforceCursor(String jobId, int startIndex) {
        this.jobId = jobId;
        this.startIndex = startIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getJobId() {
        return jobId;
    }
}
