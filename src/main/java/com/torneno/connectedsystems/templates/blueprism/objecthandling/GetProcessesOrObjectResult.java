/*
 * Holds the outcome of a process or object lookup, in one of two forms. A success carries the list
 * and a null message, while an error carries an empty list and a message. isErrorResponse tells
 * the two apart only by whether the message is null.
 */
package com.torneno.connectedsystems.templates.blueprism.objecthandling;

import com.torneno.connectedsystems.templates.blueprism.ProcessOrObjectInfo;

import java.util.Collections;
import java.util.List;

/** Represents the result from getting processes or objects from Blue Prism. */
public final class GetProcessesOrObjectResult {

    private final List<ProcessOrObjectInfo> processOrObjectInfo;
    private final String validationMessage;

    /**
     * Private, so instances come only from createSuccess or createError, which keep the list and
     * the message consistent.
     */
    private GetProcessesOrObjectResult(
            List<ProcessOrObjectInfo> processOrObjectInfo, String validationMessage) {
        this.processOrObjectInfo = processOrObjectInfo;
        this.validationMessage = validationMessage;
    }

    public boolean isErrorResponse() {
        return validationMessage != null;
    }

    public List<ProcessOrObjectInfo> getProcessOrObjectInfo() {
        return processOrObjectInfo;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public static GetProcessesOrObjectResult createSuccess(
            List<ProcessOrObjectInfo> processOrObjectInfo) {
        return new GetProcessesOrObjectResult(processOrObjectInfo, null);
    }

    public static GetProcessesOrObjectResult createError(String validationMessage) {
        // An empty list rather than null lets callers read the list without first checking for an
        // error.
        return new GetProcessesOrObjectResult(Collections.emptyList(), validationMessage);
    }
}
