// Stand-in for the platform: group membership. A group's members are the host's setting
// group.<id>.members (comma-separated usernames).
package com.torneno.security.auth;

import com.torneno.suite.host.HostSettings;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import java.util.Arrays;

public class GroupServiceHelper {

  /** Nested groups are not modelled, so checkNested changes nothing. */
  public boolean isUserMemberOfGroup(String username, long groupId, boolean checkNested) throws InvalidGroupException, InvalidUserException {
    if (username == null || username.isEmpty()) {
      throw new InvalidUserException();
    }
    String members = HostSettings.get("group." + groupId + ".members");
    if (members == null) {
      throw new InvalidGroupException();
    }
    return Arrays.stream(members.split(",")).map(String::trim).anyMatch(username::equalsIgnoreCase);
  }
}
