/*
 * Immutable holder for connection settings: the instance URL, an OAuth client id and secret, and a
 * username, password and security token. Builder collects the values in any order, and build
 * copies them into a new instance. No field is validated, so any field never set is null. A
 * builder can be reused, and each build call yields an independent instance with the builder's
 * values at that moment.
 */
package com.torneno.connectedsystems.salesforce;

import java.net.URL;

/**
 * The settings of a Salesforce connection: instance URL and the password grant's credentials.
 * Built once through Builder and read through the public fields.
 */
public final class SalesforceConfiguration {
    public final URL instanceUrl;
    public final String clientId;
    public final String clientSecret;
    public final String username;
    public final String password;
    public final String securityToken;

    /**
     * Private, so instances come only from Builder.build.
     */
    private SalesforceConfiguration(Builder builder) {
        this.instanceUrl = builder.instanceUrl;
        this.clientId = builder.clientId;
        this.clientSecret = builder.clientSecret;
        this.username = builder.username;
        this.password = builder.password;
        this.securityToken = builder.securityToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private URL instanceUrl;
        private String clientId;
        private String clientSecret;
        private String username;
        private String password;
        private String securityToken;

        /**
         * Private; builders are obtained only through SalesforceConfiguration.builder().
         */
        private Builder() {
        }

        public Builder setInstanceUrl(URL instanceUrl) {
            this.instanceUrl = instanceUrl;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setSecurityToken(String securityToken) {
            this.securityToken = securityToken;
            return this;
        }

        /**
         * Later setter calls on this builder do not affect configurations already built.
         */
        public SalesforceConfiguration build() {
            return new SalesforceConfiguration(this);
        }
    }
}
