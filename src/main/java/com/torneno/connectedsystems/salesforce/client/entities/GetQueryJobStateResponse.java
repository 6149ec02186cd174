/*
 * Status response for a query job, adding counters for processed records, retries and total
 * processing time to the id and state it inherits from CreateQueryJobResponse. BulkQueryJobCreator
 * reads only the id and state when it polls; the extra fields are plain getter and setter pairs.
 */
package com.torneno.connectedsystems.salesforce.client.entities;

public class GetQueryJobStateResponse extends CreateQueryJobResponse {

    private int numberRecordsProcessed;

    private int retries;

    private long totalProcessingTime;

    public int getNumberRecordsProcessed() {
        return numberRecordsProcessed;
    }

    public void setNumberRecordsProcessed(int numberRecordsProcessed) {
        this.numberRecordsProcessed = numberRecordsProcessed;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public long getTotalProcessingTime() {
        return totalProcessingTime;
    }

    public void setTotalProcessingTime(long totalProcessingTime) {
        this.totalProcessingTime = totalProcessingTime;
    }
}
