// Stand-in for the platform: a smart service's failure. It pauses the process node; the engine
// shows the user and alert messages, each a key of the plug-in's bundle with its arguments.
package com.torneno.suiteapi.process.exceptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartServiceException extends Exception {

    private final Class<?> source;
    private final String userKey;
    private final Object[] userArgs;
    private final String alertKey;
    private final Object[] alertArgs;

    public SmartServiceException(Class<?> source, Throwable cause, String key, Object[] args) {
        this(source, cause, key, args, key, args);
    }

    private SmartServiceException(Class<?> source, Throwable cause, String userKey, Object[] userArgs, String alertKey,
        Object[] alertArgs) {
        super(userKey != null ? userKey : cause == null ? null : cause.getMessage(), cause);
        this.source = source;
        this.userKey = userKey;
        this.userArgs = userArgs == null ? new Object[0] : userArgs;
        this.alertKey = alertKey;
        this.alertArgs = alertArgs == null ? new Object[0] : alertArgs;
    }

    public Class<?> getSource() { return source; }
    /** The bundle key of the user message, or null when only the cause is known. */
    public String getUserKey() { return userKey; }
    public Object[] getUserArgs() { return userArgs; }
    public String getAlertKey() { return alertKey; }
    public Object[] getAlertArgs() { return alertArgs; }

    public static class Builder {
        private final Class<?> source;
        private final Throwable cause;
        private String userKey;
        private final List<Object> userArgs = new ArrayList<>();
        private String alertKey;
        private final List<Object> alertArgs = new ArrayList<>();

        public Builder(Class<?> source, Throwable cause) {
            this.source = source;
            this.cause = cause;
        }

        public Builder userMessage(String key, Object... args) {
            userKey = key;
            userArgs.clear();
            userArgs.addAll(Arrays.asList(args == null ? new Object[0] : args));
            return this;
        }

        public Builder alertMessage(String key, Object... args) {
            alertKey = key;
            alertArgs.clear();
            alertArgs.addAll(Arrays.asList(args == null ? new Object[0] : args));
            return this;
        }

        public Builder addCauseToUserMessageArgs() {
            userArgs.add(causeText());
            return this;
        }

        public Builder addCauseToAlertMessageArgs() {
            alertArgs.add(causeText());
            return this;
        }

        public SmartServiceException build() {
            return new SmartServiceException(source, cause, userKey, userArgs.toArray(), alertKey, alertArgs.toArray());
        }

        private String causeText() {
            if (cause == null) {
                return "";
            }
            return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
        }
    }
}
