package com.talsatra.connectedsystems.templateframework.sdk.connectiontesting;

import java.util.List;

/**
 * Represents the result of performing an action to verify a Connected System's configuration.
 * The {@code TestConnectionResult} has two key pieces of information:
 * <ul>
 * <li>Whether the configuration has been successfully verified</li>
 * <li>Human readable messages describing any issues with the configuration. Note that there can
 * be multiple error messages</li>
 * </ul>
 * <p>
 * {@code TestConnectionResult#success} represents when verification succeeded and
 * {@code TestConnectionResult#error} represents if verification failed and should include a message or messages
 * </p>
 * <p>
 * If the single error message is to be returned it can be dynamically generated using
 * {@code TestConnectionResult#error(String)} and for multiple error messages
 * {@code TestConnectionResult#error(List<String>)}
 * </p>
 */
public final class TestConnectionResult {

    private final boolean isSuccess;
    private String integrationErrorMessage;
    private List<String> integrationErrorBulletList;

    /**
     * Results built this way always leave the bullet list null.
     */
    private TestConnectionResult(boolean isSuccess, String message) {
        this.isSuccess = isSuccess;
        this.integrationErrorMessage = message;
    }

    private TestConnectionResult(boolean isSuccess, List<String> messages) {
        this.isSuccess = isSuccess;
        this.integrationErrorBulletList = messages;
        // A null list throws NullPointerException here. Only a one-element list also fills the
        // single message. With zero or several entries it stays null, and callers must read the
        // bullet list.
        if (messages.size() == 1) {
            this.integrationErrorMessage = messages.get(0);
        }
    }

    /**
     * @return success object to signal that authentication succeeded
     */
    public static TestConnectionResult success() {
        // Success carries an empty string as its message, not null, and a null bullet list.
        return new TestConnectionResult(true, "");
    }

    /**
     * @param integrationErrorMessage to report back if authentication fails
     * @return an error object to signal that authentication failed
     */
    public static TestConnectionResult error(String integrationErrorMessage) {
        return new TestConnectionResult(false, integrationErrorMessage);
    }

    /**
     * Creates a TestConnectionResult with multiple error messages to be displayed in a list.
     *
     * @param integrationErrorMessages to report back if authentication fails
     * @return an error object to signal that authentication failed
     */
    public static TestConnectionResult error(List<String> integrationErrorMessages) {
        return new TestConnectionResult(false, integrationErrorMessages);
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getIntegrationErrorMessage() { return integrationErrorMessage; }

    public List<String> getIntegrationErrorBulletList() { return integrationErrorBulletList; }
}
