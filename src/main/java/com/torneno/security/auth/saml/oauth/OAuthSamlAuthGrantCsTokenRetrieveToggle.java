package com.torneno.security.auth.saml.oauth;

/**
 * Toggles gating the SAML Auth grant flow; implementations decide each flag's value.
 */
public interface OAuthSamlAuthGrantCsTokenRetrieveToggle {

  /**
   * Returns true if all SAML Auth grant related code should be enabled
   */
  boolean isEnabled();

  /**
   * Returns true if we should check the group membership of the user before switching the principal in the SAML Auth grant flow
   */
  boolean shouldCheckSBAFGroupMembership();
}
