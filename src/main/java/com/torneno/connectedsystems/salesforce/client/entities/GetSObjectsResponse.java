/*
 * Mutable holder for a list of SObjectMetadata with the response's encoding and maximum batch
 * size, filled through setters. An unset maxBatchSize reads as 0.
 */
package com.torneno.connectedsystems.salesforce.client.entities;

import java.util.List;

public class GetSObjectsResponse {
    private String encoding;
    private int maxBatchSize;
    private List<SObjectMetadata> sobjects;

    public String getEncoding() {
        return encoding;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object; null if
     * never set.
     */
    public List<SObjectMetadata> getSobjects() {
        return sobjects;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public void setSobjects(List<SObjectMetadata> sobjects) {
        this.sobjects = sobjects;
    }
}
