// Stand-in for the platform: the signed-in user (name, uuid, access level, roles, how they logged in); as the
// principal of an authentication it gives that authentication its name.
package com.torneno.suiteapi.security.auth;

import java.security.Principal;
import java.util.Set;

public class TalsatraUserDetails implements Principal {
  private final String name;
  private final String userUuid;
  private final int accessLevel;
  private String encryptedSamlAssertion;
  private boolean loggedInThroughSaml;
  private Set<String> roles = Set.of();

  public TalsatraUserDetails(String name, String userUuid, int accessLevel) {
    this.name = name;
    this.userUuid = userUuid;
    this.accessLevel = accessLevel;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getUsername() {
    return name;
  }

  public String getUserUuid() {
    return userUuid;
  }

  /** The user's access level to content: 1 viewer, 2 editor, 3 administrator. */
  public int getAccessLevel() {
    return accessLevel;
  }

  /** 3 (administrator) is the system administrator. */
  public boolean isSysAdmin() {
    return accessLevel == 3;
  }

  public Set<String> getRoles() {
    return roles;
  }

  public void setRoles(Set<String> roles) {
    this.roles = roles;
  }

  /** Set when the user logged in through SAML; stays set after the cached assertion is cleared. */
  public boolean isLoggedInThroughSaml() {
    return loggedInThroughSaml;
  }

  public String getEncryptedSamlAssertion() {
    return encryptedSamlAssertion;
  }

  public void setEncryptedSamlAssertion(String encryptedSamlAssertion) {
    this.encryptedSamlAssertion = encryptedSamlAssertion;
    this.loggedInThroughSaml = true;
  }

  public void clearEncryptedSamlAssertion() {
    encryptedSamlAssertion = null;
  }
}
