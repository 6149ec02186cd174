/*
 * Builds an error text that names a connected system by its ID and UUID, and wraps that text with
 * a cause in a RuntimeException. Callers start from builder(data) to fix the connected system, and
 * asRuntimeException then sets the message and builds the text in one step.
 */
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.data.ConnectedSystemData;

public final class DataIngestionMessage {

    private static final String CS_ERROR_MESSAGE = "%s from connected system with ID %s and UUID %s.";
    private final String message;
    private final ConnectedSystemData connectedSystemData;

    private DataIngestionMessage(String message, ConnectedSystemData connectedSystemData) {
        this.message = message;
        this.connectedSystemData = connectedSystemData;
    }

    @Override
    public String toString() {
        // For message "Read failed", ID 7 and UUID u1 this gives "Read failed from connected
        // system with ID 7 and UUID u1."; connectedSystemData must be non-null here, and a null
        // message prints as null.
        return String.format(CS_ERROR_MESSAGE, message, connectedSystemData.getId(), connectedSystemData.getUuid());
    }

    public static Builder builder(ConnectedSystemData connectedSystemData) {
        return new Builder().withConnectedSystemData(connectedSystemData);
    }

    public static class Builder {
        private ConnectedSystemData connectedSystemData;
        private String message;

        private Builder withConnectedSystemData(ConnectedSystemData connectedSystemData) {
            this.connectedSystemData = connectedSystemData;
            return this;
        }

        public RuntimeException asRuntimeException(String message, Exception e) {
            this.message = message;
            // The exception passed in becomes the cause of the new RuntimeException, so its stack
            // trace stays attached.
            return new RuntimeException(this.build().toString(), e);
        }

        public DataIngestionMessage build() {
            return new DataIngestionMessage(this.message, this.connectedSystemData);
        }
    }
}
