/*
 * Lists the states a query job can report, each paired with the text Salesforce uses for it;
 * @JsonValue makes Jackson write a constant as that text, and getState gives it for messages.
 */
package com.torneno.connectedsystems.salesforce.client;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Represents the different states of a Salesforce query job
 */
public enum JobState {
    ABORTED("Aborted"),
    FAILED("Failed"),
    JOB_COMPLETE("JobComplete"),
    IN_PROGRESS("InProgress"),
    OPEN("Open"),
    UPLOAD_COMPLETE("UploadComplete");

    private String state;

    JobState(String state) {
        this.state = state;
    }

    @JsonValue
    public String getState() {
        return state;
    }
}
