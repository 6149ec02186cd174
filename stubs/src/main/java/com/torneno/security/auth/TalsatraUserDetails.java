// Stand-in for the platform: the signed-in user (name, uuid, access level).
package com.torneno.security.auth;

public class TalsatraUserDetails {
  private final String name;
  private final String userUuid;
  private final int accessLevel;
  private String encryptedSamlAssertion;

  public TalsatraUserDetails(String name, String userUuid, int accessLevel) {
    this.name = name;
    this.userUuid = userUuid;
    this.accessLevel = accessLevel;
  }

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

  public boolean isLoggedInThroughSaml() {
    return encryptedSamlAssertion != null;
  }

  public String getEncryptedSamlAssertion() {
    return encryptedSamlAssertion;
  }

  public void setEncryptedSamlAssertion(String encryptedSamlAssertion) {
    this.encryptedSamlAssertion = encryptedSamlAssertion;
  }

  public void clearEncryptedSamlAssertion() {
    encryptedSamlAssertion = null;
  }
}
