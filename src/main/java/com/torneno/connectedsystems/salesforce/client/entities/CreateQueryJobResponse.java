package com.torneno.connectedsystems.salesforce.client.entities;

import com.torneno.connectedsystems.salesforce.client.JobState;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The answer to creating a Bulk API query job: its id and state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateQueryJobResponse {
    private String id;
    private JobState state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JobState getState() {
        return state;
    }

    public void setState(JobState state) {
        this.state = state;
    }
}
