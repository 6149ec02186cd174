package com.torneno.connectedsystems.salesforce.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The describe of an sObject; only its fields are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetFieldsResponse {
    private List<SObjectField> fields;

    public List<SObjectField> getFields() {
        return fields;
    }

    public void setFields(List<SObjectField> fields) {
        this.fields = fields;
    }
}
