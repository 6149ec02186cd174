// Stand-in for the platform: the system roles, each with its role name and the id of the group that
// grants it (the groups are the host's settings: group.<id>.members, comma-separated usernames).
package com.torneno.security.authz;

public enum SystemRoleAeImpl {
  DESIGNER("designer", 2L),
  SBAF_USER("sbaf_user", 7L);

  private final String name;
  private final long groupId;

  SystemRoleAeImpl(String name, long groupId) {
    this.name = name;
    this.groupId = groupId;
  }

  public String getName() {
    return name;
  }

  public long getGroupId() {
    return groupId;
  }
}
