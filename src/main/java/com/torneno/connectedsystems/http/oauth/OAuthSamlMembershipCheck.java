/*
 * Tells whether a user belongs to the SBAF Users group, answering false instead of throwing when
 * the group or user is invalid.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.authz.SystemRoleAeImpl;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthSamlMembershipCheck {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthSamlMembershipCheck.class);
  /**
   * Read once per instance from the SBAF user system role, so every check on this instance uses
   * the same group id.
   */
  private final long samlGroupId = SystemRoleAeImpl.SBAF_USER.getGroupId();
  private final GroupServiceHelper groupServiceHelper;

  public OAuthSamlMembershipCheck(GroupServiceHelper groupServiceHelper) {
    this.groupServiceHelper = groupServiceHelper;
  }

  public boolean isMemberOfSBAFGroup(String username) {

    try {
      return groupServiceHelper.isUserMemberOfGroup(username, samlGroupId, false);
    } catch (InvalidGroupException e) {
      LOGGER.debug("Invalid group ID for SBAF Users group.", e);
    } catch (InvalidUserException e) {
      LOGGER.debug("Invalid user received when checking for SBAF Users group membership.", e);
    }

    // Reached only after an invalid group or user; false makes the listener skip token retrieval
    // for that login.
    return false;
  }
}
