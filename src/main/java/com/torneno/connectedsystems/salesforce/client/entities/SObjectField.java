/*
 * Jackson binds this through its no-argument constructor and setters. Properties beyond these four
 * are ignored, so extra describe attributes do not break parsing.
 */
package com.torneno.connectedsystems.salesforce.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One field of an sObject's describe: name, Salesforce type, SOAP type and whether it is unique.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SObjectField {
    private String name;
    private String type;
    private String soapType;
    /**
     * Primitive, so a missing JSON property leaves false rather than null.
     */
    private boolean unique;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSoapType() {
        return soapType;
    }

    public void setSoapType(String soapType) {
        this.soapType = soapType;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }
}
