package com.torneno.connectedsystems.salesforce.client.entities.soqlQuery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The answer to a SOQL query: the number of matching rows and the records returned.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecuteSoqlQueryResponse {
    private int totalSize;
    private List<SfRecord> records;

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public List<SfRecord> getRecords() {
        return records;
    }

    public void setRecords(List<SfRecord> records) {
        this.records = records;
    }
}
