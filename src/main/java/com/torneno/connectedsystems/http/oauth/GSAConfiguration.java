/*
 * Holds the settings used to request a GSA token: the private key in string and object form, key
 * id, project id, client email, optional user email and scopes. It extends OAuthConfiguration so
 * it can travel through the same token code as other OAuth settings. The setters return this, so a
 * config can be built in one chained expression.
 */
package com.torneno.connectedsystems.http.oauth;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Objects;

public class GSAConfiguration extends OAuthConfiguration implements GSAConfigurationBase, OAuthConfigurationBase {
  private String gsaPrivateKeyString;
  private String gsaPrivateKeyId;
  private String gsaProjectId;
  private String gsaClientEmail;
  private String gsaUserEmail;
  private ArrayList<String> gsaScopes;
  /**
   * Stored apart from gsaPrivateKeyString; setting one does not fill in the other.
   */
  private PrivateKey gsaPrivateKey;

  public String getGsaPrivateKeyString() {
    return gsaPrivateKeyString;
  }

  public GSAConfiguration setGsaPrivateKeyString(String gsaPrivateKeyString) {
    this.gsaPrivateKeyString = gsaPrivateKeyString;
    return this;
  }

  public PrivateKey getGsaPrivateKey() {
    return gsaPrivateKey;
  }

  public GSAConfiguration setGsaPrivateKey(PrivateKey gsaPrivateKey) {
    this.gsaPrivateKey = gsaPrivateKey;
    return this;
  }

  public String getGsaPrivateKeyId() {
    return gsaPrivateKeyId;
  }

  public GSAConfiguration setGsaPrivateKeyId(String gsaPrivateKeyId) {
    this.gsaPrivateKeyId = gsaPrivateKeyId;
    return this;
  }

  public String getGsaProjectId() {
    return gsaProjectId;
  }

  public GSAConfiguration setGsaProjectId(String gsaProjectId) {
    this.gsaProjectId = gsaProjectId;
    return this;
  }

  public String getGsaClientEmail() {
    return gsaClientEmail;
  }

  public GSAConfiguration setGsaClientEmail(String gsaClientEmail) {
    this.gsaClientEmail = gsaClientEmail;
    return this;
  }

  public String getGsaUserEmail() {
    return this.gsaUserEmail;
  }

  public GSAConfiguration setGsaUserEmail(String gsaUserEmail) {
    this.gsaUserEmail = gsaUserEmail;
    return this;
  }
  /**
   * Returns the stored list itself, so changes made by a caller show through in this config.
   * Narrowing to ArrayList still satisfies the List return type in GSAConfigurationBase.
   */
  public ArrayList<String> getGsaScopes() {
    return gsaScopes;
  }

  public GSAConfiguration setGsaScopes(ArrayList<String> gsaScopes) {
    this.gsaScopes = gsaScopes;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass test means an instance of a subclass is never equal to a GSAConfiguration.
    if (o == null || getClass() != o.getClass()) return false;

    GSAConfiguration that = (GSAConfiguration) o;

    // Compares the seven fields declared in this class with Objects.equals, so two null values
    // match.
    return Objects.equals(gsaPrivateKeyString, that.gsaPrivateKeyString) && Objects.equals(gsaPrivateKeyId, that.gsaPrivateKeyId) && Objects.equals(
        gsaProjectId, that.gsaProjectId) && Objects.equals(gsaClientEmail, that.gsaClientEmail) && Objects.equals(gsaUserEmail, that.gsaUserEmail)
        && Objects.equals(gsaScopes, that.gsaScopes) && Objects.equals(
        gsaPrivateKey, that.gsaPrivateKey);
  }

  @Override
  public int hashCode() {
    // Uses the same seven fields as equals, so equal objects hash alike.
    return Objects.hash(gsaPrivateKeyString, gsaPrivateKeyId, gsaProjectId, gsaClientEmail, gsaUserEmail, gsaScopes, gsaPrivateKey);
  }
}
