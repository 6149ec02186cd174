package com.torneno.connectedsystems.http.execution;

import java.util.Map;

/**
 * Holds the process id and flags for one execution. The flag map is kept as given.
 */
public final class HttpExecutionContext {
    private final String processId;
    private final Map<String, Boolean> executionFlags;

    public HttpExecutionContext(String processId, Map<String, Boolean> executionFlags) {
        this.processId = processId;
        this.executionFlags = executionFlags;
    }

    /**
     * @return processId of process that called execution, empty string if not a process
     */
    public String getProcessId() {
        return processId;
    }

    public boolean getFlagDefaultFalse(String key) {
        // A missing key yields false. A key mapped to null would fail on unboxing.
        return executionFlags.getOrDefault(key, false);
    }
}
