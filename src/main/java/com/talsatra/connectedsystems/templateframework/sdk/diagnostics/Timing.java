/*
 * Holds one named duration in milliseconds; both fields are final and set only in the constructor,
 * which does no checks.
 */
package com.talsatra.connectedsystems.templateframework.sdk.diagnostics;

final class Timing {
    private final String name;
    private final long timeInMs;

    public Timing(String name, long timeInMs) {
        this.name = name;
        this.timeInMs = timeInMs;
    }

    public String getName() {
        return name;
    }

    public long getTimeInMs() {
        return timeInMs;
    }
}
