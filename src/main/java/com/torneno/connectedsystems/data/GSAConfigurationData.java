/*
 * Holds the settings for a Google service account login: client id, token URL, key material,
 * project, client email, acting user and scopes. Instances are made only through the nested
 * Builder, whose fields are copied one by one by the private constructor. All string settings
 * start as empty strings in the builder, while the scope list and the parsed private key stay null
 * unless set. The built object exposes only getters.
 */
package com.torneno.connectedsystems.data;

import java.security.PrivateKey;
import java.util.ArrayList;

public final class GSAConfigurationData {
    private String clientId;
    private String tokenUrl;
    private String gsaPrivateKeyString;
    private String gsaPrivateKeyId;
    private String gsaProjectId;
    private String gsaClientEmail;
    private String gsaServiceAccountUser;
    private ArrayList<String> gsaScopes;
    private PrivateKey gsaPrivateKey;

    /**
     * References are copied, not cloned, so the scope list and private key are the very objects
     * the builder held at build time.
     */
    private GSAConfigurationData(final Builder builder) {
        this.clientId = builder.clientId;
        this.tokenUrl = builder.tokenUrl;
        this.gsaClientEmail = builder.gsaClientEmail;
        this.gsaPrivateKeyString = builder.gsaPrivateKeyString;
        this.gsaPrivateKeyId = builder.gsaPrivateKeyId;
        this.gsaProjectId = builder.gsaProjectId;
        this.gsaClientEmail = builder.gsaClientEmail;
        this.gsaServiceAccountUser = builder.gsaServiceAccountUser;
        this.gsaScopes = builder.gsaScopes;
        this.gsaPrivateKey = builder.gsaPrivateKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getGsaPrivateKeyString() {
        return gsaPrivateKeyString;
    }

    public String getGsaPrivateKeyId() {
        return gsaPrivateKeyId;
    }

    public String getGsaProjectId() {
        return gsaProjectId;
    }

    public String getGsaClientEmail() {
        return gsaClientEmail;
    }

    /**
     * Returns the stored list itself, or null if the builder never received one; changes made to
     * it are seen by every holder of this object.
     */
    public ArrayList<String> getGsaScopes() {
        return gsaScopes;
    }

    public PrivateKey getGsaPrivateKey() {
        return gsaPrivateKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getGsaServiceAccountUser() {
        return gsaServiceAccountUser;
    }

    public static final class Builder {
        /**
         * Strings default to empty so an unset setting reads as "" rather than null.
         */
        private String clientId = "";
        private String tokenUrl = "";
        private String gsaPrivateKeyString = "";
        private String gsaPrivateKeyId = "";
        private String gsaProjectId = "";
        private String gsaClientEmail = "";
        private String gsaServiceAccountUser = "";
        private ArrayList<String> gsaScopes;
        private PrivateKey gsaPrivateKey;

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several objects that differ only in the settings changed between calls.
         */
        public GSAConfigurationData build() {
            return new GSAConfigurationData(this);
        }

        public Builder clientId(final String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder tokenUrl(final String tokenUrl) {
            this.tokenUrl = tokenUrl;
            return this;
        }

        public Builder gsaPrivateKeyString(final String gsaPrivateKeyString) {
            this.gsaPrivateKeyString = gsaPrivateKeyString;
            return this;
        }

        public Builder gsaPrivateKeyId(final String gsaPrivateKeyId) {
            this.gsaPrivateKeyId = gsaPrivateKeyId;
            return this;
        }

        public Builder gsaProjectId(final String gsaProjectId) {
            this.gsaProjectId = gsaProjectId;
            return this;
        }

        public Builder gsaClientEmail(final String gsaClientEmail) {
            this.gsaClientEmail = gsaClientEmail;
            return this;
        }

        public Builder gsaServiceAccountUser(final String gsaServiceAccountUser) {
            this.gsaServiceAccountUser = gsaServiceAccountUser;
            return this;
        }

        /**
         * Keeps the caller's list without copying; later changes to that list show in objects
         * built from this builder.
         */
        public Builder gsaScopes(final ArrayList<String> gsaScopes) {
            this.gsaScopes = gsaScopes;
            return this;
        }

        /**
         * Kept separately from the key string; the builder does not derive one from the other.
         */
        public Builder gsaPrivateKey(final PrivateKey gsaPrivateKey) {
            this.gsaPrivateKey = gsaPrivateKey;
            return this;
        }
    }
}
