/*
 * Answers whether a test OAuth configuration is held under a given test id by asking the injected
 * validation store for it and reporting only whether the returned Optional is present.
 */
package com.torneno.connectedsystems.http.oauth;

/**
 * Implementation of {@link OAuthConfigurationValidationStoreCheck}
 *
 */
public class OAuthConfigurationValidationStoreCheckImpl implements OAuthConfigurationValidationStoreCheck{
    private final OAuthConfigurationValidationStore oAuthConfigurationValidationStore;

    public OAuthConfigurationValidationStoreCheckImpl(OAuthConfigurationValidationStore oAuthConfigurationValidationStore) {
        this.oAuthConfigurationValidationStore = oAuthConfigurationValidationStore;
    }

    @Override
    public boolean doesOAuthConfigurationExist(String testId) {
        return oAuthConfigurationValidationStore.getTestConfig(testId).isPresent();
    }
}
