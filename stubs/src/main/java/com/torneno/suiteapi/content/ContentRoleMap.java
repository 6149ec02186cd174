// Stand-in for the platform: who holds which role (administrator, editor, viewer) on an item of the
// content store.
package com.torneno.suiteapi.content;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ContentRoleMap {
  public static final String ADMINISTRATORS = "administrators";
  public static final String EDITORS = "editors";
  public static final String VIEWERS = "viewers";

  private final Map<String, Set<String>> usersByRole = new LinkedHashMap<>();

  public ContentRoleMap() {
  }

  public ContentRoleMap(ContentRoleMap other) {
    if (other != null) {
      other.usersByRole.forEach((role, users) -> usersByRole.put(role, new LinkedHashSet<>(users)));
    }
  }

  public void addUser(String role, String username) {
    usersByRole.computeIfAbsent(role, r -> new LinkedHashSet<>()).add(username);
  }

  public boolean hasUser(String role, String username) {
    return usersByRole.getOrDefault(role, Set.of()).contains(username);
  }
}
