package com.torneno.connectedsystems.salesforce.client.entities.recordcount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One table of a record count answer: its name and number of records.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecordCountSObject {
    private String name;
    private long count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
