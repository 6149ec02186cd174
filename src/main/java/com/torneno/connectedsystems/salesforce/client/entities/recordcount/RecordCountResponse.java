package com.torneno.connectedsystems.salesforce.client.entities.recordcount;

import java.util.List;

/**
 * Structured response parsed from Salesforce API, containing the table name and its count.
 */
public class RecordCountResponse {
    private List<RecordCountSObject> sObjects;

    /**
     * With this constructor sObjects stays null until setsObjects is called.
     */
    public RecordCountResponse() {}

    public RecordCountResponse(List<RecordCountSObject> sObjects) {
        this.sObjects = sObjects;
    }

    /**
     * The getsObjects and setsObjects names make the bean property "sObjects".
     */
    public List<RecordCountSObject> getsObjects() {
        return sObjects;
    }

    public void setsObjects(List<RecordCountSObject> sObjects) {
        this.sObjects = sObjects;
    }
}
