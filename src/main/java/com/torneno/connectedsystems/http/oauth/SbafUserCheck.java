package com.torneno.connectedsystems.http.oauth;

/**
 * Every check applies to the logged-in user, so none takes a user argument. The authorize check
 * adds a permission test on top of the basic SBAF check.
 */
public interface SbafUserCheck {
  /**
   * Check if logged in user is a valid sbaf user (valid iam authentication type + active status)
   *
   * @return true if valid sbaf user, false if not
   */
  boolean isValidSbafUser();

  /**
   * Check if logged in user is valid sbaf user (valid iam authentication type + active status)
   *   and also has permission to receive the token in the callback
   *
   * @return true if user is valid sbaf user and also has permission to receive the token in the callback,
   *   false if user is not valid or does not have permission to receive the token
   */
  boolean isValidSbafUserAndAllowedToAuthorize();

  /**
   * @return true if user is privileged user
   */
  boolean isPrivilegedUser();
}
