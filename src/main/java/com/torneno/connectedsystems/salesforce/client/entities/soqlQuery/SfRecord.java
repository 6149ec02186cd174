package com.torneno.connectedsystems.salesforce.client.entities.soqlQuery;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record of a SOQL answer: its attributes (type and url) and its field values, in the order
 * they were set.
 */
public class SfRecord {
    private Map<String, Object> attributes;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Object get(String fieldName) {
        return fields.get(fieldName);
    }

    @JsonAnySetter
    public void set(String fieldName, Object value) {
        fields.put(fieldName, value);
    }

    /** The field values; the attributes are not among them. */
    @JsonAnyGetter
    public Map<String, Object> asMap() {
        return fields;
    }
}
