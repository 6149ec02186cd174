/*
 * Describes one SObject type by name and label. The queryable and replicateable flags are stored
 * as strings and parsed to booleans each time they are read.
 */
package com.torneno.connectedsystems.salesforce.client.entities;

public class SObjectMetadata {
    private String queryable;
    private String label;
    private String replicateable;
    private String name; // This is the SObject type (eg: MyObject__c)

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null or any other text
     * gives false.
     */
    public boolean isQueryable() {
        return Boolean.parseBoolean(queryable);
    }

    public void setQueryable(String queryable) {
        this.queryable = queryable;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Parsed the same way: an unset or unrecognized value reads as false.
     */
    public boolean getReplicateable() {
        return Boolean.parseBoolean(replicateable);
    }

    public void setReplicateable(String replicateable) {
        this.replicateable = replicateable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
