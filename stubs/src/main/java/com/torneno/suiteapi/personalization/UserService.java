// Stand-in for the platform: the user directory. Only the signed-in user of the settings is known.
package com.torneno.suiteapi.personalization;

import com.torneno.security.auth.SpringSecurityContextHelper;

public class UserService {

  /** Whether a user of this name exists. */
  public boolean doesUserExist(String username) {
    return username != null && username.equals(SpringSecurityContextHelper.getCurrentSecurityContext().getName());
  }
}
